package com.esri.arcgis.portal.admin.rest;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.servlet.ServletContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;

import org.glassfish.jersey.server.ContainerRequest;

/**
 * Answers an exception that leaves a resource (such as the site error) as the error JSON, or its page in HTML.
 */
@javax.ws.rs.ext.Provider
public class AdminExceptionMapper implements ExceptionMapper<Exception> {

    @Inject
    private Provider<ContainerRequest> request;

    @Context
    private ServletContext servletContext;

    @Override
    public Response toResponse(Exception exception) {
        return AdminBaseResource.respond(exception, AdminBaseResource.formatOf(request.get()), servletContext).build();
    }
}
