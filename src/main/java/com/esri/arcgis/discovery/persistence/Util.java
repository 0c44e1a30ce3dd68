package com.esri.arcgis.discovery.persistence;

import java.util.ArrayList;
import java.util.List;

/**
 * Container names and request checks.
 * A container name is a path from the root, such as {@code /a/b}; the root itself is {@code /}.
 */
public class Util {
    private static final String SEPARATOR = "/";

    /**
     * @return the container and all its ancestors below the root, outermost first:
     *         {@code /a/b} gives {@code /a}, {@code /a/b}
     */
    public static String[] getHierarchyOfContainers(String containerName) {
        List<String> hierarchy = new ArrayList<String>();
        StringBuilder path = new StringBuilder();
        for (String segment : containerName.split(SEPARATOR)) {
            if (!segment.isEmpty()) {
                path.append(SEPARATOR).append(segment);
                hierarchy.add(path.toString());
            }
        }
        return hierarchy.toArray(new String[0]);
    }

    /**
     * @return the container that holds the given one: {@code /a/b} gives {@code /a}, {@code /a} gives {@code /}
     */
    public static String getParentContainerName(String containerName) {
        String[] hierarchy = getHierarchyOfContainers(containerName);
        return hierarchy.length < 2 ? SEPARATOR : hierarchy[hierarchy.length - 2];
    }

    /**
     * @throws IllegalArgumentException unless the request has a type and an item with a container name,
     *         and for {@link RequestType#ITEM} a named {@link ConfigItem}
     */
    public static void validatePutRequest(PutRequest request) {
        check(request != null && request.getType() != null && request.getItem() != null, "put request");
        checkContainerName(request.getItem().getContainerName());
        if (request.getType() == RequestType.ITEM) {
            check(request.getItem() instanceof ConfigItem
                    && ((ConfigItem) request.getItem()).getConfigItemName() != null, "config item");
        }
    }

    public static void validateGetRequest(GetRequest request) {
        validate(request, "get request");
    }

    public static void validateGetAllRequest(GetAllRequest request) {
        check(request != null, "get-all request");
        checkContainerName(request.getContainerName());
    }

    public static void validateRemoveRequest(RemoveRequest request) {
        validate(request, "remove request");
    }

    public static void validateExistsRequest(ExistsRequest request) {
        validate(request, "exists request");
    }

    private static void validate(ItemRequest request, String what) {
        check(request != null, what);
        check(request.getType() != null, "request type");
        checkContainerName(request.getContainerName());
        if (request.getType() == RequestType.ITEM) {
            check(request.getConfigItemName() != null, "config item name");
        }
    }

    private static void checkContainerName(String containerName) {
        check(containerName != null && containerName.startsWith(SEPARATOR), "container name " + containerName);
    }

    private static void check(boolean valid, String what) {
        if (!valid) {
            throw new IllegalArgumentException("missing or invalid " + what);
        }
    }
}
