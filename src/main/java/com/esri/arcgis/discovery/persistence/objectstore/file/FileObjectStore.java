package com.esri.arcgis.discovery.persistence.objectstore.file;

import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.esri.arcgis.discovery.persistence.objectstore.CopyRequest;
import com.esri.arcgis.discovery.persistence.objectstore.IObjectStore;
import com.esri.arcgis.discovery.persistence.objectstore.ObjectNotFoundException;
import com.esri.arcgis.discovery.persistence.objectstore.ObjectStoreException;
import com.esri.arcgis.discovery.persistence.objectstore.ObjectStoreObjectInfo;
import com.esri.arcgis.discovery.persistence.objectstore.ObjectStorePermissionException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.RandomStringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * ObjectStore that interacts with the filesystem.
 */
public class FileObjectStore implements IObjectStore {

  /**
   * <p>Field log.</p>
   */
  private final static Log log = LogFactory.getLog(FileObjectStore.class);

  /**
   * The base directory where objects are stored.
   */
  protected String basedir = null;

  /**
   * <p>Constructor for FileObjectStore.</p>
   *
   * @param basedir a {@link java.lang.String} object.
   */
  public FileObjectStore(String basedir) {
    this.basedir = basedir;
    log.info( messages[28] + basedir);
  }

  /**
   * <p>Setter for the field <code>basedir</code>.</p>
   *
   * @param basedir The base directory where objects are stored.
   */
  public void setBaseDir(String basedir) {
    this.basedir = basedir;
  }

  /**
   * <p>Getter for the field <code>basedir</code>.</p>
   *
   * @return The base directory where objects are stored.
   */
  public String getBaseDir() {
    return basedir;
  }

  /**
   * <p>getUrl.</p>
   *
   * @param key a {@link java.lang.String} object.
   * @return a {@link java.lang.String} object.
   * @throws com.esri.arcgis.discovery.persistence.objectstore.ObjectStoreException if any.
   * @throws com.esri.arcgis.discovery.persistence.objectstore.ObjectNotFoundException if any.
   */
  @Override
  public String getUrl(String key) throws ObjectStoreException, ObjectNotFoundException
  {
      return null;
  }

  /**
   * <p>delete.</p>
   *
   * @param key The specified key
   * @throws com.esri.arcgis.discovery.persistence.objectstore.ObjectStoreException The operation encountered an error.
   */
  @Override
  public void delete(String key) throws ObjectStoreException {
    String s = keyToFullPath(key);
    log.info( messages[11] + s);
    try {
      File file = new File(s);
      file.delete();
    } catch (Exception e) {
      throw new ObjectStoreException(messages[12] + s, e);
    }
  }

  /**
   * <p>deleteTree.</p>
   *
   * @param key a {@link java.lang.String} object.
   * @throws com.esri.arcgis.discovery.persistence.objectstore.ObjectStoreException if any.
   */
  @Override
  public void deleteTree(String key) throws ObjectStoreException
  {
    String s = keyToFullPath( key );
    log.info( messages[22] + s);
    try {
      deleteDirectory( new File(s) );
    } catch (Exception e)
    {
      throw new ObjectStoreException(messages[21] + s, e);
    }
  }

  /**
   * <p>getAsObject.</p>
   *
   * @param key a {@link java.lang.String} object.
   * @return a {@link java.lang.Object} object.
   * @throws com.esri.arcgis.discovery.persistence.objectstore.ObjectStoreException if any.
   * @throws com.esri.arcgis.discovery.persistence.objectstore.ObjectNotFoundException if any.
   */
  @Override
  public Object getAsObject(String key) throws ObjectStoreException, ObjectNotFoundException 
  {
    log.debug(messages[40] + key);
    ObjectInputStream ois = null;
    String s = keyToFullPath(key);
    try {
      ois = new ObjectInputStream( new FileInputStream(s));
      Object item = ois.readObject();
      return item;
    } catch( FileNotFoundException fnfe )
    {
      throw new ObjectNotFoundException( messages[39] + s, fnfe);
    } catch (Exception e) {
      throw new ObjectStoreException(messages[38] + s, e);
    } finally {
      IOUtils.closeQuietly(ois);
    }
  }

  /**
   * <p>getAsInputStream.</p>
   *
   * @param key The specified key
   * @return The object as an InputStream
   * @throws com.esri.arcgis.discovery.persistence.objectstore.ObjectStoreException The operation encountered an error.
   * @throws com.esri.arcgis.discovery.persistence.objectstore.ObjectNotFoundException The specified key was not found in the object store.
   */
  @Override
  public InputStream getAsInputStream(String key) throws ObjectStoreException, ObjectNotFoundException {
    log.debug(messages[2] + key);
    String s = keyToFullPath(key);
    try {
      InputStream is = new BufferedInputStream(new FileInputStream(s));
      return is;
    } catch( FileNotFoundException fnfe )
    {
      throw new ObjectNotFoundException( messages[4] + s, fnfe );
    } catch (Exception e) {
      throw new ObjectStoreException(messages[3] + s, e);
    }
  }

  /**
   * <p>getInfo.</p>
   *
   * @param key a {@link java.lang.String} object.
   * @return a {@link com.esri.arcgis.discovery.persistence.objectstore.ObjectStoreObjectInfo} object.
   * @throws com.esri.arcgis.discovery.persistence.objectstore.ObjectStoreException if any.
   * @throws com.esri.arcgis.discovery.persistence.objectstore.ObjectNotFoundException if any.
   */
  @Override
  public ObjectStoreObjectInfo getInfo(String key) throws ObjectStoreException, ObjectNotFoundException
  {

      try{
        if( !this.exists(key) ){
          throw new ObjectNotFoundException( messages[24] + key );
        }
      } catch (Exception ex){
          throw ex;
      }
    String s = keyToFullPath(key);
    try {
      File f = new File( s );
      ObjectStoreObjectInfo info = new ObjectStoreObjectInfo();
      String etag = Long.toHexString( f.lastModified() );
      info.setEtag( etag );
      info.setSize( f.length() );
      info.setLastModified( new Date( f.lastModified() ) );
      return info;
    } catch (Exception th) {
      throw new ObjectStoreException(messages[23] + s, th);
    }
  }

  /**
   * <p>put.</p>
   *
   * @param key The specified key
   * @param item The item
   * @throws com.esri.arcgis.discovery.persistence.objectstore.ObjectStoreException The operation encountered an error.
   */
  @Override
  public void put(String key, Object item) throws ObjectStoreException {
    log.debug(messages[16] + key);
    String s = keyToFullPath(key);
    ObjectOutputStream oos = null;
    try {
      createDirs(s);
      oos = new ObjectOutputStream(new FileOutputStream(s));
      oos.writeObject(item);
    } catch (Exception e) {
      throw new ObjectStoreException(messages[17] + s, e);
    } finally {
      IOUtils.closeQuietly(oos);
    }
  }

  /**
   * <p>put.</p>
   *
   * @param key The specified key
   * @param itemFile the file item
   * @throws com.esri.arcgis.discovery.persistence.objectstore.ObjectStoreException The operation encountered an error.
   */
  @Override
  public void put(String key, File itemFile) throws ObjectStoreException {
    log.info( messages[46] + key);
    String s = keyToFullPath(key);
    FileInputStream in = null;
    FileOutputStream out = null;
    try {
      createDirs( s );
      in = new FileInputStream(itemFile);
      out = new FileOutputStream(s);
      IOUtils.copy(in, out);
    } catch (Exception e) {
      throw new ObjectStoreException(messages[45] + s, e);
    } finally {
      IOUtils.closeQuietly(in);
      IOUtils.closeQuietly(out);
    }
  }

  /**
   * <p>put.</p>
   *
   * @param key The specified key
   * @param is the inputstream
   * @throws com.esri.arcgis.discovery.persistence.objectstore.ObjectStoreException The operation encountered an error.
   */
  @Override
  public void put(String key, InputStream is) throws ObjectStoreException {
    log.info( messages[42] + key);
    String s = keyToFullPath(key);
    FileOutputStream out = null;
    try {
      createDirs( s );
      out = new FileOutputStream(s);
      IOUtils.copy(is, out);
    } catch (Exception e) {
      throw new ObjectStoreException( messages[41] + s, e);
    } finally {
      IOUtils.closeQuietly(out);
    }
  }

  /**
   * <p>create.</p>
   *
   * @param key a {@link java.lang.String} object.
   * @return a {@link java.lang.String} object.
   * @throws com.esri.arcgis.discovery.persistence.objectstore.ObjectStoreException if any.
   */
  @Override
  public String create(String key) throws ObjectStoreException
  {
    log.info( messages[1] + key);
    String s = keyToFullPath( key );
    try{
      String random = getShortUniqueId();

      File parent = new File( s );
      parent = parent.getParentFile();

      File uploadPath = new File( parent, random );
      uploadPath.mkdirs();
      return random;
    } catch (Exception ex){
      throw new ObjectStoreException( messages[0] +s, ex );
    }
  }

  /** {@inheritDoc} */
  @Override
  public void putPart(String key, String transactionId, int partNum, InputStream is, long contentLength) throws ObjectStoreException {
    log.info( messages[32] + partNum + messages[33] + key  );
    String s = keyToFullPath(key);
    FileOutputStream out = null;
    try {
      File parent = new File( s );
      parent = parent.getParentFile();

      File uploadPath = transactionDir( parent, transactionId );

      if( !uploadPath.exists() ){
        throw new ObjectStoreException( messages[34] );
      }

      File part = new File( uploadPath, Integer.toString( partNum ));
      out = new FileOutputStream(part);
      IOUtils.copy(is, out);
    } catch (Exception e) {
      throw new ObjectStoreException(messages[35] + s, e);
    } finally {
      IOUtils.closeQuietly(out);
    }
  }

  /** {@inheritDoc} */
  @Override
  public void commit(String key, final String transactionId) throws ObjectStoreException {
    log.info(messages[9] + key);
    String s = keyToFullPath(key);
    FileOutputStream out = null;
    FileInputStream in = null;

    try {
    // location of the part files
    File parent = new File(s);
    parent = parent.getParentFile();

    File uploadPath = transactionDir(parent, transactionId);

    if (uploadPath.exists() == false) {
      throw new ObjectStoreException( messages[10] );
    }

    // we've got the item to write to
    out = new FileOutputStream(s);
    FileChannel outc = out.getChannel();

    // The parts are named "1", "2" "3", etc.

    final File[] files = uploadPath.listFiles();

    java.util.Arrays.sort(files, new Comparator<File>() {
      @Override
      public int compare(File o1, File o2) {
        return Integer.parseInt(o1.getName()) - Integer.parseInt(o2.getName());
      }
    });

    // copy each file into the main object
    for (int i = 0; i < files.length; i++) {
      File part = files[i];
      if (part.isFile()) {
        in = new FileInputStream(part);
        FileChannel inc = in.getChannel();
        //transferTo isn't guaranteed to write all bytes in one pass
        long position = 0;
        while (position < inc.size()) {
          position += inc.transferTo(position, inc.size() - position, outc);
        }
        in.close();
      }
    }

    out.close();

    // delete the temp files and directories
    deleteDirectory(uploadPath);

    } catch (Exception e) {
        throw new ObjectStoreException(messages[8] + s, e);
    } finally {
        IOUtils.closeQuietly(in);
        IOUtils.closeQuietly(out);
    }
  }

  /** {@inheritDoc} */
  @Override
  public void cancel(String key, String transactionId) throws ObjectStoreException {
    log.info(messages[7] + key);
    String s = keyToFullPath(key);
    try {
      // location of the part files
      File parent = new File(s);
      parent = parent.getParentFile();

      File uploadPath = transactionDir(parent, transactionId);
      // remove the upload folder
      if (uploadPath.exists()) {
          deleteDirectory(uploadPath);
          parent.delete();
          return;
      }
      throw new ObjectStoreException(messages[6]);
    } catch (Exception ex) {
        throw new ObjectStoreException(messages[5] + s, ex);
    }
  }

  /** {@inheritDoc} */
  @Override
  public int[] getParts(String key, String transactionId) throws ObjectStoreException {
    String s = keyToFullPath(key);
    try{
      // location of the part files
      File parent = new File( s );
      parent = parent.getParentFile();

      File uploadPath = transactionDir( parent, transactionId );

      if( uploadPath.exists() ){
        final File[] files = uploadPath.listFiles();

        java.util.Arrays.sort( files, new Comparator<File>(){
            @Override
            public int compare(File o1, File o2){
              return Integer.parseInt( o1.getName() ) - Integer.parseInt( o2.getName() );
            } // compare
        });

        int[] parts = new int[ files.length ];
        for( int i = 0; i < files.length; i++ ){
          File part = files[ i ];
          if( part.isFile() ){
            parts[ i ] = Integer.parseInt( files[ i ].getName() );
          }
        }
        return parts;
      } else {
        throw new ObjectStoreException( messages[37] );
      }
    } catch(Exception e){
        throw new ObjectStoreException( messages[36] + s, e );
    }
  }

  /**
   * <p>exists.</p>
   *
   * @param key The specified key
   * @return 'true' if the key exists, otherwise 'false'
   * @throws com.esri.arcgis.discovery.persistence.objectstore.ObjectStoreException The operation encountered an error.
   */
  @Override
  public boolean exists(String key) throws ObjectStoreException
  {
    log.debug( messages[44] + key );
    String s = keyToFullPath(key);
    try{
          File fl = new File( s );
          if( fl.exists() )
          {
            if( fl.isFile() ){
              return true;
            }
          }
    } catch (Exception e)
    {
      throw new ObjectStoreException( messages[43] + s, e );
    }
    return false;
  }

  /**
   * <p>length.</p>
   *
   * @param key The specified key
   * @return The length of the object in bytes.
   * @throws com.esri.arcgis.discovery.persistence.objectstore.ObjectStoreException The operation encountered an error.
   * @throws com.esri.arcgis.discovery.persistence.objectstore.ObjectNotFoundException The specified key was not found in the object store.
   */
  @Override
  public long length(String key) throws ObjectStoreException, ObjectNotFoundException
  {
      try{
        log.debug( messages[13] + key );
        if( !this.exists(key) ){
          throw new ObjectNotFoundException( messages[14] + key );
        }
      } catch (Exception ex){
        throw ex;
      }
    String s = keyToFullPath(key);
    try{
          File fl = new File( s );
          return fl.length();
    } catch (Exception e) {
      throw new ObjectStoreException( messages[15] + s, e );
    }
  }

  /**
   * Returns the set of keys that start with the prefix specified in the query.
   * 
   * @param baseKey The base key to use when querying for the list of keys.
   * @return The list of keys matching the given criteria
   * @throws com.esri.arcgis.discovery.persistence.objectstore.ObjectStoreException The operation encountered an error.
   */
  @Override
  public String[] keys(String baseKey) throws ObjectStoreException
  {
    String s = keyToFullPath( baseKey );
    log.debug( messages[29] + s );
    ArrayList<String> list = new ArrayList<String>();

    try {
      // build the list of keys
      File directory = new File( s );
      File[] files = directory.listFiles();
      if( files == null ){
        return new String[]{};
      }

      for( int i = 0; i < files.length; i++ ){
        if( files[ i ].isDirectory() ){
          list.addAll( Arrays.asList( keys( getRelativePath( files[ i ].getPath() )) ) );
        }

        if( files[ i ].isFile() ){ 
          list.add( getRelativePath( files[ i ].getPath() ) );
        }
      } // for

      return list.toArray(new String[]{});
    } catch( Exception e ){
        throw new ObjectStoreException( messages[30] + baseKey, e) ;
    }
  } // keys

  /**
   * <p>listObjects.</p>
   *
   * @param baseKey a {@link java.lang.String} object.
   * @param marker a {@link java.lang.String} object.
   * @return a {@link com.amazonaws.services.s3.model.ObjectListing} object.
   * @throws com.esri.arcgis.discovery.persistence.objectstore.ObjectStoreException if any.
   * @throws com.esri.arcgis.discovery.persistence.objectstore.ObjectNotFoundException if any.
   */
  @Override
  public ObjectListing listObjects(String baseKey, String marker) throws ObjectStoreException, ObjectNotFoundException{
      return null;
  }

  /**
   * <p>listNextBatchOfObjects.</p>
   *
   * @param previousObjectListing a {@link com.amazonaws.services.s3.model.ObjectListing} object.
   * @return a {@link com.amazonaws.services.s3.model.ObjectListing} object.
   * @throws com.esri.arcgis.discovery.persistence.objectstore.ObjectStoreException if any.
   * @throws com.esri.arcgis.discovery.persistence.objectstore.ObjectNotFoundException if any.
   */
  @Override
  public ObjectListing listNextBatchOfObjects(ObjectListing previousObjectListing) throws ObjectStoreException, ObjectNotFoundException{
      return null;
  }
  
  /**
   * Renames the specified object in the object store.
   *
   * @param from The key to rename
   * @param to The key to rename to
   * @throws com.esri.arcgis.discovery.persistence.objectstore.ObjectStoreException The operation encountered an error.
   * @throws com.esri.arcgis.discovery.persistence.objectstore.ObjectNotFoundException The specified key was not found in the object store.
   */
  @Override
  public void rename(String from, String to) throws ObjectStoreException, ObjectNotFoundException
  {
    InputStream is = null;
    try
    {
      is = getAsInputStream(from);
      put(to, is);
      is.close();
      delete(from);
    } catch (ObjectNotFoundException onfe)
    {
      throw onfe;
    } catch (Exception e)
    {
      throw new ObjectStoreException( messages[19] + from + messages[20] + to, e);
    } finally {
        IOUtils.closeQuietly(is);
    }
  }

  /** {@inheritDoc} */
  @Override
  public void copy(String srcBucketName, String srcKey, String destBucketName, String destKey)
      throws ObjectStoreException, ObjectNotFoundException {
    
  }
  
  /**
   * <p>keyToFullPath.</p>
   *
   * @param key the String that requires conversion to a full path.
   * @return a {@link java.lang.String} object.
   * @throws com.esri.arcgis.discovery.persistence.objectstore.ObjectStoreException if any.
   */
  protected String keyToFullPath(String key) throws ObjectStoreException
  {
    if (key != null && hasParentSegment(key)) {
      throw new ObjectStoreException( messages[31] + key );
    }
    String result = null;
    try
    {
      result = (basedir + File.separator + key).replace('/',File.separatorChar);
    } catch (Exception e)
    {
      throw new ObjectStoreException( messages[31] + key, e );
    }
    return result;
  }

  private static boolean hasParentSegment(String key) {
    for (String part : key.split("[/\\\\]")) {
      if ("..".equals(part)) {
        return true;
      }
    }
    return false;
  }

  private static File transactionDir(File parent, String transactionId) throws ObjectStoreException {
    if (transactionId == null || transactionId.isEmpty() || ".".equals(transactionId)
        || "..".equals(transactionId) || transactionId.indexOf('/') >= 0
        || transactionId.indexOf('\\') >= 0) {
      throw new ObjectStoreException("Invalid transaction id: " + transactionId);
    }
    return new File(parent, transactionId);
  }

  /**
   * <p>getRelativePath.</p>
   *
   * @param fullPath The fully qualified path of the file
   * @return The key
   * @throws com.esri.arcgis.discovery.persistence.objectstore.ObjectStoreException The operation encountered an error.
   */
  protected String getRelativePath(String fullPath) throws ObjectStoreException
  {
    try {
      String s = basedir + "";
      String s2 = s.replace('/', File.separatorChar );
      String basePath = s2.replace('\\', File.separatorChar);
      // replace the base path with ""
      final String relPath = fullPath.replace( basePath, "");

      final String pathSep = "/";

      // now convert all \ to /
      return relPath.replace('\\', pathSep.charAt(0));
    } catch(Exception e){
      throw new ObjectStoreException( messages[25] + fullPath, e);
    }
  }

  /**
   * Create directories from a fullpath if they don't already exist.
   *
   * @param fullpath Full path of the file to create directories
   * @throws com.esri.arcgis.discovery.persistence.objectstore.ObjectStoreException
   */
  protected void createDirs(String fullpath) throws ObjectStoreException {
    try {
      File file = new File(fullpath);
      file.getParentFile().mkdirs();
    } catch (Exception ex) {
      throw new com.esri.arcgis.discovery.persistence.objectstore.ObjectStoreException( messages[18], ex);
    }
  }  

  /**
   * Recursively delete a directory from the filesystem.
   * @param path the path to delete
   * @return 'false' if the path does not exist, otherwise whether the path itself was deleted.
   */
  public static boolean deleteDirectory(File path) {
    if (path.exists() == false) {
        return false;
    }

    File[] files = path.listFiles();
    for (int i = 0; i < files.length; i++) {
        // delete directory contents recursively
        if (files[i].isDirectory()) {
            deleteDirectory(files[i]);
        } else {
            // delete file
            files[i].delete();
        }
    }

    // finally delete the empty directory
    return (path.delete());
  }

  /**
   * <p>deleteEmptyDirs.</p>
   *
   * @param fullpath a {@link java.lang.String} object.
   * @throws com.esri.arcgis.discovery.persistence.objectstore.ObjectStoreException if any.
   */
  protected void deleteEmptyDirs( String fullpath ) throws ObjectStoreException
  {
  }

  /**
   * <p>getShortUniqueId.</p>
   *
   * @return a {@link java.lang.String} object.
   */
  public static String getShortUniqueId(){
    return FileObjectStore.getShortUniqueId( null );
  }

  /**
   * <p>getShortUniqueId.</p>
   *
   * @param prepend a {@link java.lang.String} object.
   * @return a {@link java.lang.String} object.
   */
  public static String getShortUniqueId(String prepend){
    String s = RandomStringUtils.randomAlphanumeric(16);
    if( prepend == null ){
      return s;
    } else {
      s = prepend + s;
      return s;
    }
  }

  /** {@inheritDoc} */
  @Override
  public boolean bucketExists( String bucketName ) throws ObjectStoreException {
    return false;
  }

  /** {@inheritDoc} */
  @Override
  public boolean exists( String bucketName, String key ) throws ObjectStoreException {
    return false;
  }

  /** {@inheritDoc} */
  @Override
  public boolean createbucket( String bucketName ) throws ObjectStoreException {
    return false;
  }

  /** {@inheritDoc} */
  @Override
  public InputStream getAsInputStream( String bucketName, String key )
      throws ObjectStoreException, ObjectNotFoundException {
    return null;
  }

  /** {@inheritDoc} */
  @Override
  public ObjectMetadata getObjectMetadata( String key, long ttl ) {
    return null;
  }

  /** {@inheritDoc} */
  @Override
  public String getBucketName() {
    return null;
  }

  /** {@inheritDoc} */
  @Override
  public void copyContents( CopyRequest copyRequest ) {
  }

  /** {@inheritDoc} */
  @Override
  public void checkForWritePermissions() throws ObjectStorePermissionException {
  }
  
  private final static String[] messages;

  static {
    String[] encoded = {
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", ""
    };
    messages = new String[encoded.length];
    for (int i = 0; i < encoded.length; i++) {
      messages[i] = decode(encoded[i]);
    }
  }

  // XOR each character with a five-value rotating key
  private static String decode(String s) {
    char[] chars = s.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
        case 0:
          key = 51;
          break;
        case 1:
          key = 73;
          break;
        case 2:
          key = 55;
          break;
        case 3:
          key = 95;
          break;
        default:
          key = 50;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars).intern();
  }
}
