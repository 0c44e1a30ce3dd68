/*
 * Stores configuration containers as directories and configuration items as files under a root
 * directory given at connect time, and keeps a version tag for each in a separate file. Every
 * operation builds its target path by appending the container name (and, for items, a separator
 * plus the item name) to the root path. Before touching the disk, each path is checked to stay
 * inside the root. A put first creates each level of the container hierarchy and refreshes its
 * tag, then writes the item file under a lock and refreshes the item's tag; get, getAll, remove
 * and exists read or delete the same directory and file layout.
 */
package com.esri.arcgis.discovery.persistence.impl;

import com.esri.arcgis.discovery.persistence.AbstractItem;
import com.esri.arcgis.discovery.persistence.ConfigFilter;
import com.esri.arcgis.discovery.persistence.ConfigItem;
import com.esri.arcgis.discovery.persistence.ConfigPersistence;
import com.esri.arcgis.discovery.persistence.ConfigPersistenceConnection;
import com.esri.arcgis.discovery.persistence.Container;
import com.esri.arcgis.discovery.persistence.ExistsRequest;
import com.esri.arcgis.discovery.persistence.ExistsResponse;
import com.esri.arcgis.discovery.persistence.GetAllRequest;
import com.esri.arcgis.discovery.persistence.GetAllResponse;
import com.esri.arcgis.discovery.persistence.GetRequest;
import com.esri.arcgis.discovery.persistence.GetResponse;
import com.esri.arcgis.discovery.persistence.PutRequest;
import com.esri.arcgis.discovery.persistence.PutResponse;
import com.esri.arcgis.discovery.persistence.RemoveRequest;
import com.esri.arcgis.discovery.persistence.RequestType;
import com.esri.arcgis.discovery.persistence.Util;
import com.esri.arcgis.discovery.persistence.impl.file.FSETagUtil;
import com.esri.arcgis.discovery.persistence.impl.file.FSLockUtil;
import com.esri.arcgis.discovery.util.Args;
import com.esri.arcgis.discovery.util.FileUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * File-system implementation of the config persistence.
 *
 */
public class FSConfigPersistence implements ConfigPersistence {
    /**
     * Root path taken from the connection string; every path is this string with a container name
     * appended directly, so "/srv/cfg/" plus "apps" gives "/srv/cfg/apps". It is null until
     * connect and again after disconnect.
     */
    private String rootPath = null;

    // Message parts and file suffixes, stored XOR-encoded and decoded at class load.
    private static final String[] STRINGS = {
            decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""), decode("")
    };

    /**
     * Reverses the XOR encoding by XOR-ing each character with a key chosen by its position, then
     * returns the interned result.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // Keys repeat every five characters in the order 1, 48, 40, 99, 19; for example, the
            // character at index 7 gives 7 % 5 = 2, so it is XOR-ed with 40.
            switch (i % 5) {
                case 0:
                    key = 1;
                    break;
                case 1:
                    key = 48;
                    break;
                case 2:
                    key = 40;
                    break;
                case 3:
                    key = 99;
                    break;
                default:
                    key = 19;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * Only records the root; it does not create the root directory, so later operations create or
     * read paths beneath it as given.
     */
    @Override
    public void connect(ConfigPersistenceConnection connection) throws Exception {
        Args.checkForNull(connection.getConnectionString());
        this.rootPath = connection.getConnectionString();

        boolean exists = new File(this.rootPath).exists();
        if (!exists) {
        }
    }

    @Override
    public void disconnect() {
        this.rootPath = null;
    }

    /**
     * The input stream taken from the item is closed in the finally block, so the caller gives up
     * the stream it supplied. The returned tag is that of the item for ITEM requests, and
     * otherwise that of the deepest container level.
     */
    @Override
    public PutResponse put(PutRequest putRequest) throws Exception {
        
        Args.checkForNull(putRequest);
        InputStream in = null;
        String path = this.rootPath;
        PutResponse response = new PutResponse();
        String eTag = "";

        try {
            Args.checkForNull(putRequest.getItem());
            
            AbstractItem item = putRequest.getItem();
            validateContainerName(item.getContainerName());
            
            // Each entry is appended to the root in turn, so every level of the hierarchy is
            // created and tagged, not only the leaf directory.
            String [] containerGrp = Util.getHierarchyOfContainers(item.getContainerName());
            for (String containerName : containerGrp) {

                path = this.rootPath + containerName;
                // Runs before mkdirs so that a name that normalizes outside the root fails without
                // creating any directory.
                checkInsideRoot(path, containerName, STRINGS[13], STRINGS[14]);

                // Create the directory if not already present
                File dirObj = new File(path);

                try {
                    if (!dirObj.exists()) {
                        boolean created = dirObj.mkdirs();
                        if (!created) {
                            throw new Exception(STRINGS[7] + dirObj.getName() + STRINGS[8]);
                        }
                    }
                    // The tag is rewritten on every put, even when the directory already existed,
                    // and it overwrites the value from the previous level; only the last level's
                    // tag is left when the loop ends.
                    eTag = String.valueOf(FSETagUtil.writeETag(dirObj.getAbsolutePath(), ""));
                } catch (Exception e) {
                    throw e;
                }
            }
            
            // For ITEM requests the item is cast to ConfigItem; other request types stop after the
            // containers are created.
            if (putRequest.getType() == RequestType.ITEM) {

                ConfigItem configItem = (ConfigItem) putRequest.getItem();
                validateContainerName(configItem.getContainerName());
                validateConfigItemName(configItem.getConfigItemName());
                
                path = this.rootPath + configItem.getContainerName();

                String filePath = path + File.separator + configItem.getConfigItemName();
                // The item name is checked separately because it is appended after the container
                // check and could still contain parent-directory steps.
                checkInsideRoot(filePath, configItem.getConfigItemName(), STRINGS[11], STRINGS[12]);
                File fileObj = new File(filePath);

                // Create the file if not already present
                try {
                    // An empty file is created first so that the item exists even when no content
                    // is given; with null content, an existing file keeps its old bytes.
                    if (!fileObj.exists()) {
                        boolean created = fileObj.createNewFile();
                        if (!created) {
                            throw new Exception(STRINGS[9] + fileObj.getName() + STRINGS[10]);
                        }
                    }
                } catch (Exception e) {
                    throw e;
                }

                in = configItem.getContent();
                try {
                    if (in != null) {
                        FSLockUtil.lockAndWriteFile(in, filePath);
                    }
                } catch (Exception e) {
                    throw e;
                }

                // Takes the directory part of the file path, which is the container directory, so
                // the item's tag is written next to the item under its name.
                path = filePath.substring(0, filePath.lastIndexOf(File.separator));
                eTag = String.valueOf(FSETagUtil.writeETag(path, configItem.getConfigItemName()));
            }
            response.setETag(eTag);
        }  catch (Exception e) {
            throw e;
        } finally {
            // Closes the content stream after a success or a failure, once the write has finished.
            if (in != null) {
                in.close();
            }
        }
        return response;
    }

    /**
     * Leaves the response item unset when the container or item is missing, rather than throwing.
     */
    @Override
    public GetResponse get(GetRequest getRequest) throws Exception {

        Args.checkForNull(getRequest);
        String path = this.rootPath;
        AbstractItem item = null;
        GetResponse response = new GetResponse();

        if (getRequest.getType() == RequestType.CONTAINER) {
            
            validateContainerName(getRequest.getContainerName());
            
            path = path + getRequest.getContainerName();

            File containerObj = new File(path);
            try {
                if (containerObj.exists() && containerObj.isDirectory()) {
                    // A container's tag is read from a fixed-name file inside its directory, under
                    // the file lock.
                    String eTag = FSLockUtil.lockAndReadFileAsString(containerObj.getAbsolutePath() 
                            + File.separator + STRINGS[0]);

                    item = newContainer(getRequest.getContainerName(), eTag);
                    response.setItem(item);
                }
            } catch (Exception e) {
                throw e;
            }
        } else if (getRequest.getType() == RequestType.ITEM) {
            
            validateContainerName(getRequest.getContainerName());
            validateConfigItemName(getRequest.getConfigItemName());
                        
            // Find the ConfigItem
            String containerNamePath = path + getRequest.getContainerName();
            String filePath = containerNamePath + File.separator + getRequest.getConfigItemName();
            checkInsideRoot(filePath, getRequest.getConfigItemName(), STRINGS[11], STRINGS[12]);
            File fileObj = new File(filePath);

            // The whole file is read into memory and wrapped in a ByteArrayInputStream, so the
            // returned content does not hold the file open or locked.
            if (fileObj.exists()) {
                InputStream inputStream = new ByteArrayInputStream(FSLockUtil.lockAndReadFileAsBytes(fileObj.getAbsolutePath()));
                // The item's tag is kept in a sibling file named by the item path plus a suffix.
                String eTag = FSLockUtil.lockAndReadFileAsString(fileObj.getAbsolutePath() + STRINGS[1]);
                item = newConfigItem(getRequest.getContainerName(), getRequest.getConfigItemName(), inputStream, eTag);
                response.setItem(item);
            }
        }
        return response;
    }

    /**
     * Lists only the direct children of one container, without recursion: subdirectories come back
     * as containers and plain files as items.
     */
    @Override
    public GetAllResponse getAll(GetAllRequest getAllRequest) throws Exception {

        Args.checkForNull(getAllRequest);
        validateContainerName(getAllRequest.getContainerName());
        
        String path = this.rootPath;
        AbstractItem item = null;
        InputStream inputStream = null;
        GetAllResponse response = new GetAllResponse();

        //List of items
        List<AbstractItem> configItemList = null;
        String containerPath = path + getAllRequest.getContainerName();
        ConfigFilter filter = getAllRequest.getFilter();
        configItemList = new ArrayList<AbstractItem>();

        File dir = new File(containerPath);
        // listFiles returns null when the path is missing or is not a directory; the response is
        // then returned without an items list.
        File[] fList = dir.listFiles();

        if (fList == null) {
            return response;
        }

        for (File file : fList) {
            
            // The child container's name joins the requested container name with the directory's
            // own name, or uses the directory name alone at the top level.
            if (file.isDirectory()) {

                String containerName = "";
                if (getAllRequest.getContainerName().equals("")) {
                    containerName = containerName + file.getName();
                } else {
                    containerName = getAllRequest.getContainerName() +  "" + file.getName();
                }

                // Reads the child container's tag from the same fixed-name file layout that get
                // uses.
                String eTag = FSLockUtil.lockAndReadFileAsString(file.getAbsolutePath() + File.separator + STRINGS[4]);
                item = newContainer(containerName, eTag);

                if (filter == null) {
                    configItemList.add(item);
                } else {
                    // A container has no content
                    if (filter.accept(file.getName(), null)) {
                        configItemList.add(item);
                    }
                }
            } else if (file.isFile()) {
                // Files with these suffixes are skipped so that tag and other side files are never
                // reported as items.
                if (file.getName().endsWith(STRINGS[3])) {
                    continue;
                } else if (file.getName().endsWith(STRINGS[2])) {
                    continue;
                } else if (file.getName().endsWith(STRINGS[5])) {
                    continue;
                }

                // Read the whole file into memory
                inputStream = new ByteArrayInputStream(FSLockUtil.lockAndReadFileAsBytes(file.getAbsolutePath()));

                // Reads the sibling tag file of the item, using the same suffixed-name layout that
                // get uses.
                String eTag = FSLockUtil.lockAndReadFileAsString(file.getAbsolutePath() + STRINGS[6]);

                if (filter == null) {
                    configItemList.add(newConfigItem(getAllRequest.getContainerName(), file.getName(), inputStream, eTag));
                } else {
                    // Containers are filtered with null content, while items pass their content
                    // stream so the filter can inspect it.
                    if (filter.accept(file.getName(), inputStream)) {
                        // Rewinds the stream to its start, because the filter may have consumed
                        // it; a ByteArrayInputStream with no mark resets to offset 0.
                        inputStream.reset();
                        configItemList.add(newConfigItem(getAllRequest.getContainerName(), file.getName(), inputStream, eTag));
                    }
                }
            }
        }
        response.setItemsList(configItemList);
        return response;
    }

    /**
     * Missing targets are ignored, so removing a container or item that is not present returns
     * normally.
     */
    @Override
    public void remove(RemoveRequest removeRequest) throws Exception {

        Args.checkForNull(removeRequest);
        String path = this.rootPath;
        
        if (removeRequest.getType() == RequestType.CONTAINER) {
            
            validateContainerName(removeRequest.getContainerName());
            
            path = path + removeRequest.getContainerName();
            
            File containerObj = new File(path);

            try {
                if (containerObj.exists() && containerObj.isDirectory()) {
                    // The container directory is deleted together with all its contents; a false
                    // result from the delete is turned into an exception that names the path.
                    if (!FileUtil.deleteDir(containerObj.getAbsolutePath())) {
                        throw new Exception(STRINGS[15] + path + STRINGS[16]);
                    }
                }
                
            } catch (Exception e) {
                throw e;
            }
            
        } else if (removeRequest.getType() == RequestType.ITEM) {
        	
           validateContainerName(removeRequest.getContainerName());
           validateConfigItemName(removeRequest.getConfigItemName());
           
        	// Delete the ConfigItem
            // Find the ConfigItem
            String containerNamePath = path + removeRequest.getContainerName();
            String filePath = containerNamePath + File.separator + removeRequest.getConfigItemName();
            // The path is checked before any delete, so a name that normalizes outside the root is
            // rejected and nothing is removed.
            checkInsideRoot(filePath, removeRequest.getConfigItemName(), STRINGS[11], STRINGS[12]);
            File fileObj = new File(filePath);

            try {
                if (fileObj.exists()) {
                    // The item file is deleted before its tag file, and each delete runs only when
                    // that file exists.
                    FSLockUtil.lockAndDeleteFile(fileObj);
                }
                
            } catch (Exception e) {
                throw e;
            }

            // Delete ETag file
            String etagFilePath = filePath + STRINGS[17];
            // The tag file is found by the suffixed name, so it is removed even if the item file
            // was already gone.
            File etagFile = new File(etagFilePath);
            try {
                if (etagFile.exists()) {
                    FSLockUtil.lockAndDeleteFile(etagFile);
                }
                
            } catch (Exception e) {
                throw e;
            }
                                   
        }
           
    }

    /**
     * Sets exists to true only when the target is found; a container must be a directory, while an
     * item only has to exist as a path.
     */
    @Override
    public ExistsResponse exists(ExistsRequest existsRequest) throws Exception {

        Args.checkForNull(existsRequest);
        String path = this.rootPath;
        ExistsResponse existsResponse = new ExistsResponse();
        
        if (existsRequest.getType() == RequestType.CONTAINER) {
            
            validateContainerName(existsRequest.getContainerName());
            
            path = path + existsRequest.getContainerName();
            File containerObj = new File(path);

            try {
                if (containerObj.exists() && containerObj.isDirectory()) {
                    existsResponse.setExists(true);
                }
            
            } catch (Exception e) {
                throw e;
            }
            
        } else if (existsRequest.getType() == RequestType.ITEM) {
        	
        	validateContainerName(existsRequest.getContainerName());
        	validateConfigItemName(existsRequest.getConfigItemName());
        	
        	// Check for the ConfigItem existence
            // Find the ConfigItem
            String containerNamePath = path + existsRequest.getContainerName();
            String filePath = containerNamePath + File.separator + existsRequest.getConfigItemName();
            checkInsideRoot(filePath, existsRequest.getConfigItemName(), STRINGS[11], STRINGS[12]);
            File fileObj = new File(filePath);

            try {
                if (fileObj.exists()) {
                    existsResponse.setExists(true);
                }
            } catch (Exception e) {
                throw e;
            }
                                   
        }
        return existsResponse;
    }
     
    /**
     * Fills a new ConfigItem through chained setters and casts the chained result back to
     * ConfigItem.
     */
    private ConfigItem newConfigItem(String containerPath, String configItemName, InputStream content, String eTag) {
        
        return (ConfigItem) new ConfigItem()
                .setConfigItemName(configItemName)
                .setContent(content)
                .setETag(eTag)
                .setContainerName(containerPath);
    }
    
    /**
     * Fills a new Container with its name and tag and casts the chained result back to Container.
     */
    private Container newContainer(String containerName, String eTag) {
        return (Container) new Container()
                .setContainerName(containerName)
                .setETag(eTag);
    }
    
    /**
     * Throws when the name is null, using the same message parts as the item path check.
     */
    private void validateConfigItemName(String name) throws Exception {
        if (name != null) 
        {
        } else {
            throw new Exception(STRINGS[11] + name + STRINGS[12]);
        }
    }

    /**
     * Validate the container name.
     */
    private void validateContainerName(String name) throws Exception {
        // A non-null name is passed to the root check; a null name is rejected.
        if ((name != null) && name.startsWith("")){
            checkInsideRoot(this.rootPath + name, name, STRINGS[13], STRINGS[14]);
        } else {
            throw new Exception(STRINGS[13] + name + STRINGS[14]);
        }
    }

    /**
     * Throws when the path, once resolved and normalized, is not under the normalized root; name,
     * prefix and suffix only build the message.
     */
    private void checkInsideRoot(String path, String name, String prefix, String suffix) throws Exception {
        // Both paths are made absolute and normalized, so "." and ".." steps are resolved before
        // comparison.
        Path root = new File(this.rootPath).getAbsoluteFile().toPath().normalize();
        Path target = new File(path).getAbsoluteFile().toPath().normalize();
        // Path.startsWith compares whole name elements, so "/srv/cfg/../etc" normalizes to
        // "/srv/etc" and fails, and "/srv/cfg2" also fails against the root "/srv/cfg".
        if (!target.startsWith(root)) {
            throw new Exception(prefix + name + suffix);
        }
    }
}
