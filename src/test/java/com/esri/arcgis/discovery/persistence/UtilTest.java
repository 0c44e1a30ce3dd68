/*
 * Checks the static helpers of the persistence package: splitting a container path into its
 * ancestors, finding a parent container, and the validators that each kind of request passes
 * through. A validator refuses a request by throwing IllegalArgumentException, and refused() turns
 * exactly that exception into a pass.
 */
package com.esri.arcgis.discovery.persistence;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class UtilTest {

    @Test
    public void containerHierarchyAndParent() {
        // Each prefix of the path becomes one entry, so "/a/b/c" gives "/a", "/a/b" and "/a/b/c".
        assertArrayEquals(new String[] {"/a", "/a/b", "/a/b/c"}, Util.getHierarchyOfContainers("/a/b/c"));
        // Doubled and trailing slashes add no empty level, and the root alone gives an empty
        // array.
        assertArrayEquals(new String[] {"/a", "/a/b"}, Util.getHierarchyOfContainers("/a//b/"));
        assertArrayEquals(new String[0], Util.getHierarchyOfContainers("/"));
        assertEquals("/a/b", Util.getParentContainerName("/a/b/c"));
        // The parent of a top-level container is the root "/".
        assertEquals("/", Util.getParentContainerName("/a"));
    }

    @Test
    public void requestsMissingWhatTheirTypeNeedsAreRefused() {
        // The accepted cases come first: a container request needs no item name, while an item
        // request and an item put need one.
        Util.validateGetRequest(new GetRequest(RequestType.CONTAINER, "/a", null));
        Util.validateExistsRequest(new ExistsRequest(RequestType.ITEM, "/a", "i"));
        Util.validateRemoveRequest(new RemoveRequest(RequestType.CONTAINER, "/", null));
        Util.validateGetAllRequest(new GetAllRequest("/", null));
        Util.validatePutRequest(new PutRequest(RequestType.CONTAINER, new Container().setContainerName("/a")));
        Util.validatePutRequest(new PutRequest(RequestType.ITEM,
                new ConfigItem().setConfigItemName("i").setContainerName("/a")));

        // Each of these must be refused: an item request without an item name, a null type, a null
        // container name, the relative path "a", a null request, and a put whose object is null,
        // unnamed or of the wrong class for its type.
        refused(() -> Util.validateGetRequest(new GetRequest(RequestType.ITEM, "/a", null)));
        refused(() -> Util.validateGetRequest(new GetRequest(null, "/a", null)));
        refused(() -> Util.validateExistsRequest(new ExistsRequest(RequestType.CONTAINER, null, null)));
        refused(() -> Util.validateRemoveRequest(new RemoveRequest(RequestType.ITEM, "a", "i")));
        refused(() -> Util.validateRemoveRequest(null));
        refused(() -> Util.validateGetAllRequest(new GetAllRequest(null, null)));
        refused(() -> Util.validatePutRequest(new PutRequest(RequestType.CONTAINER, null)));
        refused(() -> Util.validatePutRequest(new PutRequest(RequestType.CONTAINER, new Container())));
        refused(() -> Util.validatePutRequest(new PutRequest(RequestType.ITEM, new Container().setContainerName("/a"))));
        refused(() -> Util.validatePutRequest(new PutRequest(RequestType.ITEM, new ConfigItem().setContainerName("/a"))));
    }

    /**
     * A normal return reaches fail(), whose AssertionError is not caught here, and any exception
     * other than IllegalArgumentException also escapes and fails the test.
     */
    private static void refused(Runnable validation) {
        try {
            validation.run();
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }
}
