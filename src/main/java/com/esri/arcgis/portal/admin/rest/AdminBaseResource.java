package com.esri.arcgis.portal.admin.rest;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.portal.admin.rest.util.AdminMacros;
import com.esri.arcgis.portal.admin.rest.util.RequestUtil;
import com.esri.commons.web.rest.Format;
import com.esri.commons.web.rest.HttpException;
import com.esri.commons.web.rest.JspObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.EntityTag;
import javax.ws.rs.core.Form;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.ResponseBuilder;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.glassfish.jersey.server.ContainerRequest;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Base of the REST resources: the request's format and view object, and the answers built from them.
 * <code>f=json</code> answers JSON; any other format answers HTML from one shared view.
 */
public abstract class AdminBaseResource {

    private static final String FORMAT_PARAMETER = "f";
    private static final String VIEW = "/WEB-INF/views/object.html";
    private static final String VIEW_OBJECT = "${object}";

    @Context
    protected HttpServletRequest httpServletRequest;

    @Context
    private ContainerRequest containerRequest;

    protected final BaseContext baseContext = new BaseContext();

    public abstract void buildResourceBreadcrumbs();

    /**
     * Answers with the view object: JSON, or the shared HTML view.
     *
     * @param tag the entity tag of the answer, if any
     * @param view the page that shows the object in HTML; the shared view shows every object
     */
    protected ResponseBuilder buildResponse(EntityTag tag, URI view, JspObject jspObject) {
        ResponseBuilder builder = respond(jspObject.getObject(), baseContext.getFormat(),
                httpServletRequest.getServletContext());
        return tag == null ? builder : builder.tag(tag);
    }

    /**
     * Answers with the exception that the view object holds, as the error JSON.
     */
    protected ResponseBuilder buildErrorResponse(JspObject jspObject) {
        return buildResponse(null, null, jspObject);
    }

    protected String sanitize(String value) {
        return RequestUtil.xssSanitize(value);
    }

    /**
     * Refuses a value that is empty or holds other characters than letters and digits.
     */
    protected void assertAlphaNumericStrings(String value, String name) throws HttpException {
        if (value == null || !value.matches("\\p{Alnum}+")) throw new HttpException(name);
    }

    /**
     * The format that the request names in its query or form parameters.
     */
    static Format formatOf(ContainerRequest request) {
        String format = request.getUriInfo().getQueryParameters().getFirst(FORMAT_PARAMETER);
        if (format == null && MediaType.APPLICATION_FORM_URLENCODED_TYPE.isCompatible(request.getMediaType())) {
            request.bufferEntity();
            format = request.readEntity(Form.class).asMap().getFirst(FORMAT_PARAMETER);
        }
        return Format.JSON.name().equalsIgnoreCase(format) ? Format.JSON : Format.HTML;
    }

    /**
     * Writes an object in the format: a JSON object or array as it is, an exception as the error JSON
     * (with its code as the status), another object through its <code>toJSON()</code>.
     */
    static ResponseBuilder respond(Object object, Format format, ServletContext context) {
        int status = 200;
        String json;
        try {
            if (object instanceof Throwable) {
                Throwable error = (Throwable) object;
                status = statusOf(error);
                String[] details = error instanceof HttpException
                        ? ((HttpException) error).getDetails().toArray(new String[0]) : null;
                json = AdminMacros.createJSONErrorObject(error.getMessage(), status, details).toString();
            } else if (object == null) {
                json = new JSONObject().toString();
            } else if (object instanceof org.json.JSONObject || object instanceof JSONArray) {
                json = object.toString();
            } else {
                json = object.getClass().getMethod("toJSON").invoke(object).toString();
            }
        } catch (InvocationTargetException e) {
            return respond(e.getCause(), format, context);
        } catch (ReflectiveOperationException e) {
            return respond(e, format, context);
        }
        if (format == Format.JSON) {
            return Response.status(status).type(MediaType.APPLICATION_JSON_TYPE.withCharset("UTF-8")).entity(json);
        }
        try (InputStream view = context.getResourceAsStream(VIEW)) {
            String page = IOUtils.toString(view, StandardCharsets.UTF_8);
            return Response.status(status).type(MediaType.TEXT_HTML_TYPE.withCharset("UTF-8"))
                    .entity(page.replace(VIEW_OBJECT, StringEscapeUtils.escapeHtml(json)));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static int statusOf(Throwable error) {
        if (error instanceof ResourceNotFoundException) return 404;
        if (error instanceof HttpException) return ((HttpException) error).getErrorCode();
        if (error instanceof WebApplicationException) return ((WebApplicationException) error).getResponse().getStatus();
        if (error instanceof IllegalArgumentException || error instanceof JSONException) return 400;
        return 500;
    }

    /**
     * The request's format and view object.
     */
    public class BaseContext {
        private final JspObject jspObject = new JspObject();
        private Format format;

        public JspObject getJspObject() {
            return jspObject;
        }

        public Format getFormat() {
            if (format == null) format = formatOf(containerRequest);
            return format;
        }
    }
}
