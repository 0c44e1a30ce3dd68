/*
 * Manages portal content kept in a directory tree rooted at baseDir, which is set by the
 * constructor and prefixed to nearly every path built here. Sub-folder names, file names and
 * property keys come from the static strings table, which is filled once at class load by decode.
 * Setup methods copy or unzip template content into baseDir or its parent. Other methods read and
 * write properties and JSON files at fixed sub-paths, and the backup, import and export methods
 * copy whole trees through ConfigUtil. URL rewriting and template unzipping hand work to fixed
 * thread pools and then block on a CompletionService until every submitted task has finished.
 */
package com.esri.arcgis.portal.admin.core.store.content;

import com.esri.arcgis.discovery.CommonLogCode;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.persistence.objectstore.IObjectStore;
import com.esri.arcgis.discovery.util.PathLocator;
import com.esri.arcgis.discovery.util.ZipUtil;
import com.esri.arcgis.portal.admin.AdminLogCode;
import com.esri.arcgis.portal.admin.AdminProperties;
import com.esri.arcgis.portal.admin.core.PortalException;
import com.esri.arcgis.portal.admin.core.security.SiteConfig;
import com.esri.arcgis.portal.admin.core.site.SiteManager;
import com.esri.arcgis.portal.admin.core.site.backuprestore.BackupRestoreConstants;
import com.esri.arcgis.portal.admin.core.site.backuprestore.BackupRestoreMode;
import com.esri.arcgis.portal.admin.core.site.backuprestore.ImportSiteException;
import com.esri.arcgis.portal.admin.core.system.IndexOptions;
import com.esri.arcgis.portal.admin.core.util.ConfigUtil;
import com.esri.arcgis.portal.admin.core.util.URLUpdaterCallable;
import com.esri.arcgis.portal.util.EnhancedProperties;
import com.esri.arcgis.portal.util.FileUtil;
import com.esri.arcgis.portal.util.PathFinder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.lang.StringUtils;

/**
 * ContentStore implementation that uses a file system folder to persist portal content.
 */
public class FileSystemContentStore implements ContentStore {
	/**
	 * Shared logger built from the PathLocator log, etc and stats directories; several methods
	 * below build a fresh logger from the same directories instead of using this field.
	 */
	private Logger logger = LoggerFactory.getPortalAdminLogger(PathLocator.getDefaultLogHomeDir(), 
			   	   PathLocator.getEtcDir(false), PathLocator.getDefaultStatsDir());
	
	private static final String leftover;
	/**
	 * Thread count for the constructor's pool and for updateItemUrls, where it is also the number
	 * of chunks the key list is split into.
	 */
	private int poolSize = 10;
	/**
	 * Created in the constructor; configurePortalSiteContent and updateItemUrls declare local
	 * variables with the same names, which shadow these fields inside those methods.
	 */
	ExecutorService executor;
	CompletionService<Void> completionService;
	/**
	 * Only stored and returned by setContentStoreJson and getContentStoreJson; no other method
	 * reads it.
	 */
	JSONObject contentStoreJson=null;
	/**
	 * Holds exactly two template archive names; configurePortalSiteContent sizes its pool by this
	 * list and submits one UnzipTask per entry.
	 */
	private static List<String> templateFileNames;
	/**
	 * Root of the content store, taken from the constructor without checks; some methods reject a
	 * null or empty value before use and others assume it is set.
	 */
	String baseDir=null;
	/**
	 * Lookup table read by fixed index throughout the class, so reordering the encoded array
	 * changes what every caller receives.
	 */
	private static final String[] strings;

	static {
		//the literals are stored encoded and decoded once when the class loads
		leftover = decode("");
		// Each entry is decoded into strings at the same index, so entry n here becomes
		// strings[n].
		String[] encoded = new String[]{
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", ""};
		// Sized from the encoded array, so the highest index any method may use is one less than
		// the number of encoded entries.
		strings = new String[encoded.length];
		for (int n = 0; n < encoded.length; n++) {
			strings[n] = decode(encoded[n]);
		}
		// Arrays.asList returns a fixed-size list, so entries can be replaced but none can be
		// added or removed.
		templateFileNames = Arrays.asList(decode(""), decode(""));
	}

	/**
	 * XORs each character with a mask chosen by its position modulo 5, which makes the transform
	 * its own inverse. For example, the character at index 7 has 7 % 5 = 2 and is XORed with 95,
	 * and a second XOR with 95 restores it.
	 */
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int n = 0; n < chars.length; n++) {
			int mask;
			// Positions 0, 1 and 2 get their own masks; positions 3 and 4 both fall through to
			// default and share 125.
			switch (n % 5) {
				case 0:
					mask = 35;
					break;
				case 1:
					mask = 50;
					break;
				case 2:
					mask = 95;
					break;
				default:
					mask = 125;
					break;
			}
			chars[n] = (char) (chars[n] ^ mask);
		}
		// intern returns the pooled instance, so equal decoded values share one String object.
		return new String(chars).intern();
	}
	
	/**
	 * Starts a fixed pool of poolSize threads as soon as the store is constructed; baseDir is
	 * stored exactly as given.
	 */
	public FileSystemContentStore(String basedir) {
		executor = Executors.newFixedThreadPool(poolSize);
		completionService = new ExecutorCompletionService<Void>(executor);
		this.baseDir=basedir;
	}

	/**
	 * Extracts the template archive when baseDir is missing (it is created first), has no entries,
	 * or overWrite is true. The archive is unzipped into baseDir's parent, so its entry paths are
	 * resolved from the parent rather than from inside baseDir. A missing archive is skipped
	 * without error.
	 */
	@Override
	public void configureInitialPortalContent(boolean overWrite) {
		try{
			//Unzip template content if the target share directory is new, empty or overWrite is true
			if(baseDir==null||baseDir.isEmpty()){
				// This check runs before new File(baseDir), so a null path fails with the
				// DIR_PATH_EMPTY code rather than a NullPointerException.
				throw new PortalException(AdminLogCode.DIR_PATH_EMPTY.params(strings[131]).message());
			}
			boolean unzipData=false;
			File dataDir=new File(baseDir);
			if(!dataDir.exists()){
				// mkdir creates only the last path level and its boolean result is ignored; the
				// canWrite check below decides whether setup continues.
				dataDir.mkdir();
				unzipData=true;
			}else if(dataDir.list().length==0){
				unzipData=true;
			}else if(overWrite){
				unzipData=true;
			}
			
			// Writability is checked after the optional mkdir, so a directory that was just
			// created is checked too.
			if(FileUtil.canWrite(baseDir)==false){
				throw new PortalException(AdminLogCode.COPYING_DIRECTORY_INACCESSIBLE);
			}

			if(unzipData){
				logger.log(Level.INFO, AdminLogCode.UNZIPPING_TEMPLATE_CONTENT);
				String path = PathFinder.getTemplateDir() + File.separator + strings[129] + strings[130];
				File file =new File(path);
				if (file.exists()) {
					ZipUtil.unzip(path, new File(baseDir).getParent());
				}
			}
		}catch(PortalException dirException){
			// Rethrown unchanged so directory errors keep their own code instead of being wrapped
			// as unzip failures by the broader catch that follows.
			throw dirException;
		}catch(Exception unzipFailed){
			throw new PortalException(AdminLogCode.UNABLE_TO_UNZIP_PORTAL_CONTENT.message(), unzipFailed);
		}
	}
	
	/**
	 * Creates baseDir with a single-level mkdir when it is absent. Writability is checked only
	 * when the directory already existed.
	 */
	private void prepareDirectory(File dataDir){
		try{
			if(!dataDir.exists()){
				dataDir.mkdir();
			}else if(FileUtil.canWrite(baseDir)==false){
				throw new PortalException(AdminLogCode.COPYING_DIRECTORY_INACCESSIBLE);
			}
			if(baseDir==null||baseDir.isEmpty()){
				throw new PortalException(AdminLogCode.DIR_PATH_EMPTY.params(strings[8]).message());
			}
		}catch(PortalException dirException){
			throw dirException;
		}
	}

	/**
	 * Prefers copying a template folder from a repository directory that is named in a config
	 * properties file. The copy runs only when baseDir is empty, and the method returns as soon as
	 * the source folder exists and is non-empty, even if nothing was copied. Otherwise it unzips
	 * the template archive into baseDir's parent. Any exception becomes
	 * UNABLE_TO_UNZIP_PORTAL_CONTENT without the original cause attached.
	 */
	@Override
	public void configureInitialPortalContent() {
		File dataDir=new File(baseDir);
		prepareDirectory(dataDir);
		try{
			if(dataDir.isDirectory()){
				String configPropertiesFile = PathFinder.getConfigDir() + File.separator + strings[72];
				// PropertiesConfiguration.getString returns null for a missing key, and string
				// concatenation then yields a source path beginning with "null", which fails the
				// exists check and leads to the unzip fallback.
				String destContentRepoDir = new PropertiesConfiguration(configPropertiesFile).getString(strings[73]);
				String sourceContentPath = destContentRepoDir + File.separator + strings[70] ;
				File sourceContentPathDir=new File(sourceContentPath);
				if(sourceContentPathDir.exists()){
					if(sourceContentPathDir.list().length!=0){
						if(dataDir.exists()){
							if(dataDir.list().length==0){
								logger.log(Level.INFO, AdminLogCode.COPYING_TEMPLATE_CONTENT);
								FileUtil.copyDir(sourceContentPath, dataDir.getAbsolutePath(), true);
							}
						}
						// Returning here skips the unzip fallback whenever usable source content
						// exists, even when baseDir already had files.
						return;
					}
				}
				logger.log(Level.INFO, AdminLogCode.UNZIPPING_TEMPLATE_CONTENT);
				String path = PathFinder.getTemplateDir() + File.separator + strings[74] + strings[71];
				File file =new File(path);
				if (file.exists()) {
					ZipUtil.unzip(path, new File(baseDir).getParent());
				}
			}
		}catch(Exception unzipFailed){
			throw new PortalException(AdminLogCode.UNABLE_TO_UNZIP_PORTAL_CONTENT);
		}
	}

	/**
	 * Runs one UnzipTask per template archive in parallel, each extracting into baseDir's parent,
	 * and waits for all of them. A task failure surfaces from get as an ExecutionException, which
	 * becomes UNABLE_TO_UNZIP_PORTAL_CONTENT.
	 */
	@Override
	public void configurePortalSiteContent() {
		File dataDir=null; 
		ExecutorService executor=Executors.newFixedThreadPool(templateFileNames.size());
		CompletionService<Boolean> completionService=new ExecutorCompletionService<Boolean>(executor);
		
		dataDir=new File(baseDir);
		prepareDirectory(dataDir);
		Callable<Boolean> worker=new Callable<Boolean>(){
			@Override
			public Boolean call() throws Exception{
				return false;
			}
		};

		try{
			for(String templateFileName:templateFileNames){
				String path = PathFinder.getTemplateDir() + File.separator + templateFileName;
				completionService.submit(new UnzipTask(path, dataDir.getParent()));
			}
			// The loop runs once per submitted task, so take never waits for a result that will
			// not arrive.
			for(int i=0; i<templateFileNames.size();i++){
				Future<Boolean> result=completionService.take();
				result.get();
			}
		}catch(Exception unzipFailed){
			throw new PortalException(AdminLogCode.UNABLE_TO_UNZIP_PORTAL_CONTENT);
		}finally{
			// shutdown is in finally so the local pool's threads end even after a failure; tasks
			// that are already running still finish.
			executor.shutdown();
		}
	}
	
	/**
	 * This task unzips a portal template data file into the destination directory.
	 *
	 * @param <V> the result type of method call()
	 */
	private class UnzipTask<V> implements Callable<V>{
		/**
		 * Archive to extract; a path that does not exist is skipped rather than reported.
		 */
		private String path;
		private String destDir;
		private UnzipTask(String path,String destDir){
			this.path=path;
			this.destDir= destDir;
		}
		/**
		 * Always returns null whatever V is; extraction errors propagate so the waiting get call
		 * sees them.
		 */
		@Override
		public V call() throws Exception {
			try{
				File file=new File(path);
				if (file.exists()) {
					ZipUtil.unzip(path, destDir);
				}
			}catch(Exception unzipFailed){
				throw unzipFailed;
			}
			return null;
		}
	}	
	
	
	/**
	 * Order matters: content is set up first, then the gateway properties, the gateway portal XML
	 * and the archived config under the portal home are rewritten in that order. A failure at any
	 * step leaves the earlier writes in place and is logged and rethrown as PortalException.
	 */
	@Override
	public void configureSharingAPI() {
		try {
			//configure the initial portal content
			configureInitialPortalContent();
			
			//update the gateway config properties
			EnhancedProperties configProperties= new EnhancedProperties(PathFinder.getGwConfigPropertiesFilePath());
			File dataDir=new File(baseDir);
			configProperties.setProperty(strings[52], strings[59]);
			// The gateway is given the absolute form of baseDir, so a relative baseDir is resolved
			// against the process working directory.
			configProperties.setProperty(strings[46], dataDir.getAbsolutePath());
			// These three keys are cleared to empty values rather than removed.
			configProperties.setProperty(strings[60], "");
			configProperties.setProperty(strings[51], "");
			configProperties.setProperty(strings[54], "");
			configProperties.save();
			
			//update the gateway portal xml file
			String filePath = PathFinder.getGWConfigPortalXmlFilePath();
			String fileContent=FileUtil.readFileAsString(filePath);
			// String.replace matches the text literally rather than as a regex and replaces every
			// occurrence, not only the first.
			fileContent=fileContent.replace(strings[58],strings[62]);
			fileContent=fileContent.replace(strings[49],strings[61]);
			FileUtil.writeStringToFile(filePath, fileContent, true);
			
			//update the config file under the portal home
			String archivePath=PathFinder.getPortalHomeDir() + File.separator + strings[50] + File.separator + strings[56] + File.separatorChar +  strings[47] ;
			fileContent=FileUtil.readFileAsString(archivePath);
			// The two replacements are chained, so the second runs on the output of the first.
			fileContent=fileContent.replace(strings[48],strings[57]).replace(strings[53],strings[55]);
		    FileUtil.writeStringToFile(archivePath, fileContent, true);
			
		} catch (Exception unableToInitializePortal) {
			logger.debug(unableToInitializePortal);
			logger.log(Level.SEVERE, AdminLogCode.FAILED_TO_REGISTER_PORTAL_DIR.params(strings[45], unableToInitializePortal.getLocalizedMessage()));
			throw new PortalException(unableToInitializePortal);
			
		}
	}
	
	
	/**
	 * Copies a config file from the config directory into a fixed sub-path of baseDir, overwriting
	 * any existing copy; the method does nothing when the source is absent. Errors are wrapped as
	 * PortalException.
	 */
	@Override
	public void storeArchivedPortalConfig() {
		try {		
			File config = new File(PathFinder.getConfigDir() + File.separator + strings[118]);
			if(config.exists()){
				String toPath=baseDir + File.separator + strings[116] + File.separator + strings[117];
				FileUtil.copyFile(config.getAbsolutePath(),toPath+File.separator+strings[115],true);
			}
			
		} catch (Exception unableToCreateArchivedPortalConfig) {
			throw new PortalException(unableToCreateArchivedPortalConfig);
		}	
	}
	
	
	
	/**
	 * Removes two files from the same folder under baseDir. File.delete reports failure through a
	 * false return rather than an exception, and that result is ignored here, so a file that
	 * cannot be deleted goes unreported.
	 */
	@Override
	public void deleteHAConfigFiles() throws Exception {
		String path = baseDir + File.separator + strings[44] + File.separator + strings[43] ;
		String filePath = path + File.separator + strings[41]; 
		
		File file=new File(filePath);
		try {
			if(file.exists())
				file.delete();
		} catch (Exception e) {
			throw e;
		}
		filePath = path+File.separator+ strings[42];
		file=new File(filePath);
		try {
			if(file.exists())
				file.delete();
		} catch (Exception e) {
			throw e;
		 }
		
	}

	
	
	/**
	 * Returns null both when the file is absent and when it fails to load, so callers cannot tell
	 * these cases apart.
	 */
	@Override
	public EnhancedProperties getPortalConfigProperties() {
		try {
			String path = baseDir + File.separator + strings[4] + File.separator + strings[5] + File.separator + strings[6];
			if(new File(path).exists())	
				return new EnhancedProperties(path);
			return null;
		} catch (ConfigurationException e) {
			logger.debug(e.getLocalizedMessage());
			return null;
		}

		
	}

	
	/**
	 * Saves to whatever file the properties object is already bound to; no path is chosen here.
	 */
	@Override
	public void savePortalConfigProperties(EnhancedProperties properties) {
		try {
			properties.save();
		} catch (ConfigurationException e) {
			logger.debug(e.getLocalizedMessage());
			throw new PortalException(e);
		}		
	}

	
	@Override
	public EnhancedProperties getNodesProperties() {
		try {
			String path = baseDir + File.separator + strings[78] + File.separator + strings[80] + File.separator + strings[79];
			if(new File(path).exists())
				return new EnhancedProperties(path);
			return null;
		} catch (Exception e) {
			logger.debug(e.getLocalizedMessage());
			return null;
		}

	}

	/**
	 * Properties already bound to a file are saved in place; unbound ones are first bound to a
	 * fixed path under baseDir and then saved.
	 */
	@Override
	public void saveNodesProperties(EnhancedProperties properties) {
		try {
			if (properties.getFile() != null) {
				properties.save();
				return;
			}
			String path = baseDir + File.separator + strings[76] + File.separator + strings[77] + File.separator + strings[75];
			properties.setFile(new File(path));
			properties.save();
		} catch (ConfigurationException e) {
			logger.debug(e.getLocalizedMessage());
			throw new PortalException(e);
		}
		
	}
	
	/**
	 * Returns null when the file is absent; a parse failure propagates to the caller.
	 */
	@Override
	public JSONObject getPropertiesJson() throws Exception {
		String filePath = baseDir + File.separator + strings[63] + File.separator + strings[65] + File.separator + strings[64];
		if(new File(filePath).exists())
			return new JSONObject(FileUtil.readFileAsString(filePath));
		return null;	
		
		}
	
	/**
	 * Replaces the file's whole content with the serialized JSON.
	 */
	@Override
	public void SavePropertiesJson(JSONObject propertiesJson) throws Exception {
		String filePath = baseDir + File.separator + strings[38] + File.separator + strings[39] + File.separator + strings[40];
		FileUtil.writeStringToFile(filePath, propertiesJson.toString(), true);
		
	}

	/**
	 * Rewrites a queue URL in two JSON config files under baseDir. For each file, the rewrite
	 * happens only when the file exists, the expected nested objects are present, and the current
	 * URL is null or already ends with the suffix. The new value is prefix + baseURL + suffix, so
	 * prefix P, base B and suffix S give "PBS". A file is written back only when its URL was
	 * changed.
	 */
	@Override
	public void updateHelperServices(String baseURL) throws Exception {		
		String openLayerConfigFilePath = baseDir + File.separator + strings[90] + File.separator + strings[99] + File.separator + strings[100];
		if(new File(openLayerConfigFilePath).exists()) {
			JSONObject openLayerConfig = new JSONObject(FileUtil.readFileAsString(openLayerConfigFilePath));
			if(openLayerConfig.has(strings[111])){
				JSONObject parentConfig=openLayerConfig.getJSONObject(strings[103]);
				if(parentConfig!=null&&parentConfig.has(strings[93])){
					JSONObject openSourceJobs=parentConfig.getJSONObject(strings[92]);
					if(openSourceJobs!=null){
						String withtoken=strings[97];
						String url=openSourceJobs.getString(strings[109]);
						if(url==null||url.endsWith(withtoken)){
							StringBuilder queueURL = new StringBuilder(strings[98]);
							queueURL.append(baseURL).append(withtoken);
							openSourceJobs.put(strings[95], queueURL.toString());
						
							// The edited child object is put back into its parent, and the parent
							// into the root, before the root is serialized and written.
							parentConfig.put(strings[87],openSourceJobs);
						
							openLayerConfig.put(strings[101], parentConfig);
							FileUtil.writeStringToFile(openLayerConfigFilePath, openLayerConfig.toString(), true);
						}
					}
				}
			}
		}		
		
		// One path segment comes from AdminProperties rather than the strings table, so this path
		// depends on that runtime setting.
		String siteConfigFilePath = baseDir + File.separator + strings[88] + File.separator + strings[110] + File.separator + AdminProperties.get(strings[91]) + File.separator + strings[96];
		if(new File(siteConfigFilePath).exists()) {
			JSONObject siteConfig = new JSONObject(FileUtil.readFileAsString(siteConfigFilePath));
			if(siteConfig.has(strings[104])){
				JSONObject publicContent=siteConfig.getJSONObject(strings[106]);
				if(publicContent!=null&&publicContent.has(strings[107])){
					JSONObject xJobs=publicContent.getJSONObject(strings[105]);
					if(xJobs!=null){
						String withtoken=strings[89];
						String url=xJobs.getString(strings[86]);
						if(url==null||url.endsWith(withtoken)){
							StringBuilder queueURL = new StringBuilder(strings[94]);
							queueURL.append(baseURL).append(withtoken);
							xJobs.put(strings[102], queueURL.toString());
						
							publicContent.put(strings[85],xJobs);
						
							siteConfig.put(strings[108], publicContent);
						
							FileUtil.writeStringToFile(siteConfigFilePath, siteConfig.toString(), true);
						}
					}
				}
			}
		}
	}	

    /**
     * Builds a map in which each line of a template listing file becomes a key (baseDir + line)
     * mapped to the same line under the tokenized files directory. The keys are split across up to
     * poolSize URLUpdaterCallable tasks, and after all tasks succeed the site content is reindexed
     * if a site is configured. Errors after the listing is read are logged as warnings, not
     * thrown, while a failure to open the listing propagates.
     */
    @Override
    public void updateItemUrls(String baseUrl, Map<String, String> patterns) throws Exception {
        Map<String, String> traverserMap=new HashMap<String, String>();
		 String templateContentName=strings[122];
		 BufferedReader br=new BufferedReader(new FileReader(PathFinder.getTemplateDir()+ File.separator +templateContentName));
		 String line;
		 while((line=br.readLine())!=null){
			line=line.replace("", File.separator);
			// HashMap collapses duplicate lines and gives an unspecified key order, so which keys
			// end up in the same chunk can vary from run to run.
			traverserMap.put(baseDir+line, PathFinder.getTokenizedFilesDir(false)+File.separator+line);
		 }
		 br.close();
        
		ExecutorService executor = Executors.newFixedThreadPool(poolSize);
		CompletionService<Void> completionService = new ExecutorCompletionService<Void>(executor);

		try {
			// Ceiling division. For example, 23 keys with poolSize 10 gives 2 + 1 = 3 per chunk,
			// so tasks cover [0,3) through [21,23) and the ninth index, 24, breaks the loop,
			// giving 8 tasks.
			int chunkSize = traverserMap.size() / poolSize;
			if (traverserMap.size() % poolSize > 0) {
				chunkSize++;
			}
			List<String> keyList= new ArrayList<String>(traverserMap.keySet());
			
			int submitted = 0;
			for (int j=0; j<poolSize; j++) {  		
					int fromIndex = j*chunkSize;
					int toIndex = (j+1) * chunkSize;
					// With no keys, chunkSize is 0, the first fromIndex of 0 is not below the list
					// size of 0, and nothing is submitted.
					if ( fromIndex >= keyList.size()//out of index
					) {
						break;
					}
					// Clamps the last chunk to the list end; on the final iteration toIndex is
					// forced to the end so no key is left over.
					if (toIndex > keyList.size()|| j+1 == poolSize) {
						toIndex = keyList.size();
					}			
					completionService.submit(new URLUpdaterCallable(keyList.subList(fromIndex, toIndex), traverserMap, patterns, logger));
					// Counts real submissions so the wait loop below calls take exactly that many
					// times.
					submitted++;
			}
			for (int j=0; j<submitted; j++) {
				Future<Void> result = completionService.take();
				// get rethrows a task failure as an ExecutionException; it skips the reindex and
				// is logged by the outer catch.
				result.get();  //  blocks until the next task completes
			}

			//recreate index
			try{
				SiteManager siteManager = SiteManager.getInstance();
				if(siteManager.isSiteConfigured()){
					reindexSiteContent();
				}
						
			} catch (Exception e) {				
				throw e;
			}
			
		} catch (Exception e) {
			logger.debug(e);
			logger.log(Level.WARNING, AdminLogCode.ERROR_AT_CHECK_UPDATE_URL, e.getLocalizedMessage());
		}finally{
			executor.shutdown();
		}
		
	}
    
    
   
    /**
     * Reindexes in file mode from an index folder in the template directory, and only when that
     * folder exists; PortalException from the reindex propagates to the caller.
     */
    private void reindexSiteContent(){

    
    String indexPath=PathFinder.getTemplateDir()+File.separator+strings[128];
    File indexDir=new File(indexPath);
    SiteManager siteManager = SiteManager.getInstance();
    
    try{
    if(indexDir.exists()){
    	
    	siteManager.getSystemManager().reindex(IndexOptions.FILE_MODE, null, indexDir.toString(), false);
    	
    	
    }
       }catch(PortalException e){throw e;}
}
	
	
	@Override
	/**
	 * This method validates that the share directory is set, exists, is writable
	 * and contains the required sub folder.
	 */
	public void validateSharedContent() throws Exception {
		
		//check directory is not empty
		try{
			// A null baseDir fails here with a NullPointerException rather than
			// SHARED_CONTENT_FOLDER_EMPTY.
			if(baseDir.isEmpty()){
				throw new PortalException(AdminLogCode.SHARED_CONTENT_FOLDER_EMPTY);
			}
		}catch (Exception e){
			throw e;
		}
		
		//check directory exists
		try{
			if(!new File(baseDir).exists()){
				throw new PortalException(AdminLogCode.SHARED_CONTENT_FOLDER_NOT_EXISTS);
			}
		}catch(Exception e){
			throw e;
		}

		//check directory can be access for write new data
		try{
			if(FileUtil.canWrite(baseDir)==false){
				throw new PortalException(AdminLogCode.SHARED_CONTENT_FOLDER_HAS_NO_WRITE_ACCESS);
			}
		}catch(Exception e){
			throw e;
		}
		
		//check the base directory contains the required sub folder
		String contentPathWithItemsFolder= baseDir + File.separator + strings[7];
		
		try{
			// Checks for existence and for being a directory, so a plain file with the required
			// name also fails.
			if(!new File(contentPathWithItemsFolder).exists() || !new File(contentPathWithItemsFolder).isDirectory()){
				throw new PortalException(AdminLogCode.SHARED_CONTENT_FOLDER_HAS_NO_ITEMS_FOLDER);
			}
		}catch(Exception e){
			throw e;
		}	
		
	}
	

	/**
	 * When the product XML exists in the config directory, passes it as a stream, with its
	 * canonical path and the canonical parent of baseDir, to ConfigUtil. The stream is closed in
	 * finally and any close error is ignored.
	 */
	@Override
	public void updateProductConfiguration() throws Exception {		
		InputStream inputStream = null;
		try{
			//update the product configuration in the share content
			File productXml = new File(PathFinder.getConfigDir() + File.separatorChar + strings[113]);
			if (productXml.exists()) {
				inputStream = new FileInputStream(productXml);
				File shareContentPathFile = new File(baseDir);
				File sharedContentRootFile = shareContentPathFile.getParentFile();
				// getParentFile is null when baseDir has no parent component; for example, a
				// relative "content" has no parent and fails here.
				if (sharedContentRootFile == null) {
					throw new PortalException(strings[112] + baseDir);
				}
				ConfigUtil.updateProductConfiguration(inputStream, productXml.getCanonicalPath(), strings[114], sharedContentRootFile.getCanonicalPath());
			}
		}finally{
			try{
				if(inputStream != null)
					inputStream.close();
			}catch(Exception innerE){}
		}
	}
	
	
	/**
	 * Validates the shared content directory and checks that it is not an empty directory.
	 */
	@Override
	public boolean validateContentStore() {
		// Starts true and is set false when validation throws or the directory is empty; the
		// method logs instead of throwing for these cases.
		boolean validShareContent = true;
		File contentDir=new File(baseDir);
		
		//check base shared content directory
		try {
			validateSharedContent();
		} catch (Exception e) {
			LoggerFactory.getPortalAdminLogger(PathLocator.getDefaultLogHomeDir(), 
					PathLocator.getEtcDir(false), PathLocator.getDefaultStatsDir()).log(Level.SEVERE, AdminLogCode.SITE_INITIALIZED_BUT_CONTENT_NOT_ACCESSIBLE);
			validShareContent = false;
		}
		
		//check the content directory is not empty
		try {
			// isDirectory is tested first, so list() runs only on a directory.
			if (contentDir.isDirectory() && contentDir.list().length == 0) {
				validShareContent = false;
			}
		} catch (Exception e) {
			throw e;
		}
		
		try {
			if (!validShareContent)
				LoggerFactory.getPortalAdminLogger(PathLocator.getDefaultLogHomeDir(), 
						PathLocator.getEtcDir(false), PathLocator.getDefaultStatsDir()).log(Level.SEVERE, AdminLogCode.SITE_INITIALIZED_BUT_CONTENT_NOT_ACCESSIBLE);
		} catch (Exception e) {
			throw e;
		}
		
		return validShareContent;
	}
	
	

	/**
	 * Properties already bound to a file are saved in place; unbound ones are first bound to a
	 * fixed path under baseDir.
	 */
	@Override
	public void savePortalHAConfigProperties(EnhancedProperties properties) {
		try {
			if(properties.getFile()!=null){
				properties.save();
				return;
			}
			String path  = baseDir + File.separator + strings[120] + File.separator + strings[119] + File.separator + strings[121] ;
			properties.setFile(new File(path));
			properties.save();
		} catch (ConfigurationException e) {
			logger.debug(e.getLocalizedMessage());
			throw new PortalException(e);
		}
	}

	@Override
	public EnhancedProperties getPortalHAConfigProperties() {
		try {
			// Returns null when the file is absent or fails to load; the exception is only
			// debug-logged.
			String path = baseDir + File.separator + strings[1] + File.separator + strings[0] + File.separator + strings[2];
			EnhancedProperties properties=null;
			if(new File(path).exists())
				properties= new EnhancedProperties(path);
			return properties;
		} catch (Exception e) {
			logger.debug(e.getLocalizedMessage());
			return null;
		}
	}
	
	
	@Override
	public JSONObject getSiteKeyJson(){
		JSONObject siteKeys = null;
		try{			
			// Returns null when the file is absent or its JSON cannot be parsed; parse errors are
			// debug-logged and not thrown.
			String	path = baseDir + File.separator + strings[132];
			if(!new File(path).exists()) return siteKeys;		
			siteKeys = new JSONObject(FileUtil.readFileAsString(path));
		}catch (Exception e) {
			LoggerFactory.getPortalAdminLogger(PathLocator.getDefaultLogHomeDir(), 
			   	   PathLocator.getEtcDir(false), PathLocator.getDefaultStatsDir()).debug(
					   strings[133] + e.getLocalizedMessage());
		}
		return siteKeys;
	}
	
	@Override
	public void storeSiteKeyToContent(SiteConfig siteConfig){
		try{				
			String	path = baseDir + File.separator + strings[15];
			// Overwrites the key file with siteConfig.toString(); failures are logged and rethrown
			// as PortalException.
			FileUtil.writeStringToFile(path, siteConfig.toString(), true);
		} catch (Exception e) {
			LoggerFactory.getPortalAdminLogger(PathLocator.getDefaultLogHomeDir(), 
					   	   PathLocator.getEtcDir(false), PathLocator.getDefaultStatsDir()).debug(strings[14] + e.getLocalizedMessage());
			throw new PortalException(e);
		}
	}
	
	/**
	 * Copies a selected set of paths to another file-system store and then validates the
	 * destination. The set holds three fixed paths, an optional queue file when it exists, and one
	 * folder per id in updatedItemIds, with HashSet removing duplicates. Files listed in
	 * BackupRestoreConstants.EXCLUDED_FILES are passed to the copy as exclusions.
	 */
	@Override
	public void exportContentStore(ContentStore destContentStore, String prefix, List<String> updatedItemIds) throws Exception {
		try{
			//validate destination store
			if(!(destContentStore instanceof FileSystemContentStore))
			{
				// Only another FileSystemContentStore is accepted, because the copy below needs
				// the destination's baseDir.
				throw new Exception(strings[28]);
			}
		}catch(Exception e){
			throw e;
		}
	
		//collect the files to export to the destination contentstore
		Set<Path> fileList = new HashSet<Path>();
		FileSystemContentStore fileSystemStore = (FileSystemContentStore)destContentStore;
		fileList.add(Paths.get(baseDir+File.separator+ strings[32]+File.separator + strings[33]));
		fileList.add(Paths.get(baseDir+File.separator+ strings[29]+File.separator + strings[35]));
		
		fileList.add(Paths.get(baseDir+File.separator+ strings[26]+File.separator + strings[31]));
		String queueJsonPath = baseDir + File.separator + strings[30]+File.separator + strings[27];
		if(new File(queueJsonPath).exists()){
			fileList.add(Paths.get(queueJsonPath));
		}
		//add the updated item folders
		for(String account: updatedItemIds){
			 fileList.add(Paths.get(baseDir+File.separator+ strings[34]+File.separator + account));
		}
		
		//copy the collected files to the destination contentstore
		ConfigUtil.copyDir(this.baseDir,fileSystemStore.baseDir, true, fileList, Arrays.asList(BackupRestoreConstants.EXCLUDED_FILES));
		ConfigUtil.validateContentDir(fileSystemStore.baseDir);
	}
	
	/**
	 * In FULL mode, moves the current content directory aside by appending the current millisecond
	 * time to its path, so "/data/content" at 12345 becomes "/data/content12345". The new path is
	 * recorded in the returned JSON. Other modes return an empty object.
	 */
	@Override
	public JSONObject preImportConfiguration(String backupPath, String objectStore, BackupRestoreMode mode, String contentStoreJson) throws ImportSiteException {
		JSONObject config=new JSONObject();
		if(mode == BackupRestoreMode.FULL){
			//For full import mode, rename the existing content dir and record the renamed path
			String newPath = new File(baseDir).getPath() + System.currentTimeMillis();
			try{
				FileUtil.renameTo(baseDir, newPath);
			}catch(Exception e){
				logger.log(Level.DEBUG, AdminLogCode.RENAME_DIR_FAILED.params(baseDir));
				throw new ImportSiteException(e);
			}
			config.put(strings[124], strings[126]);
			config.put(strings[127], strings[125]);
			config.put(strings[123], newPath);
			
		}	
		
		return config;		
	}
	
	
	
	
	/**
	 * First copies the imported content without the excluded files and validates the result; if
	 * that copy or its validation fails, it copies everything and validates again. A failure on
	 * the second attempt ends with IMPORT_CONTENT_FAILED. Afterwards it removes a fixed sub-folder
	 * from baseDir, and a failed delete is only logged as a warning.
	 */
	@Override
	public void importContentStore(String contentImportPath, String contentStoreJson) {
		try{
			logger.log(Level.INFO, CommonLogCode.NO_CODE, strings[21]);
			//copy the shared content except the excluded files
			try{
				ConfigUtil.copyDir(contentImportPath, baseDir, true, Arrays.asList(BackupRestoreConstants.EXCLUDED_FILES));
				logger.log(Level.VERBOSE, CommonLogCode.NO_CODE, strings[20]);
				ConfigUtil.validateContentDir(baseDir);
			}catch(Exception e){
				//fall back to copying everything
				ConfigUtil.copyDir(contentImportPath, baseDir, true);
				ConfigUtil.validateContentDir(baseDir);
			}
		}catch(Exception e){
			logger.debug(e.getLocalizedMessage());
			logger.log(Level.SEVERE, AdminLogCode.IMPORT_CONTENT_FAILED);
			throw new PortalException(AdminLogCode.IMPORT_CONTENT_FAILED.message());
		}
			
		//delete the portal content directory from the imported data
		try{
			if(baseDir != null && !baseDir.isEmpty()){
				String portalContentPath = baseDir + File.separator + strings[19] + File.separator + strings[16];					
				if(new File(portalContentPath).exists()){
					logger.log(Level.VERBOSE, CommonLogCode.NO_CODE, strings[22]);
					boolean deleted = FileUtil.deleteDir(portalContentPath);
					if(!deleted){
						logger.log(Level.WARNING, CommonLogCode.NO_CODE, strings[17]);
					}else{
						logger.log(Level.VERBOSE, CommonLogCode.NO_CODE, strings[18]);
					}
				}
			}
		}catch(Exception e){
			// sneakyThrow throws the original exception unchecked, so a checked exception escapes
			// even though this method declares none; the outer throw is never reached.
			throw sneakyThrow(e);
		}
	}
	
	/**
	 * Returns false only when the backup's store directory and baseDir are the same directory. Any
	 * failure, including a backup store that is not file-based and so fails the cast, is logged
	 * and leaves the result true.
	 */
	@Override
	public boolean isDirUpdateRequired(String backupPath) {
		boolean isRequired = true;
		
		String importPath = null;
		
		try{
			//validate the import site json.
			String backupContentJson = ConfigUtil.getContentStoreJson(backupPath);
			ContentStore importSiteStore = ConfigUtil.validateAndCreateStore(strings[37], backupContentJson);
			importPath = ((FileSystemContentStore)importSiteStore).baseDir;
			
			File pathDir = new File(importPath);
			File siteDir = new File(baseDir);
			try{
				isRequired = !FileUtil.isSameDir(siteDir, pathDir);
			}catch(Exception e){
				throw e;
			}
			
		}catch(Exception e){
			logger.log(Level.WARNING, CommonLogCode.NO_CODE, e.getLocalizedMessage());
		}
		
		return isRequired;
	}
	/**
	 * Generates the DB staging dir under the root of the content store.
	 * 
	 * @return the full path of the staging dir
	 * @throws Exception if the staging dir cannot be prepared
	 */
	@Override
	public String getDBStagingDir() throws Exception {
		try{
			String stagingDir = null;
	
			if(baseDir == null || baseDir.isEmpty()){
				throw new PortalException(AdminLogCode.DIR_PATH_EMPTY.params(strings[134]).message());
			}
			
			//Append the staging dir value
			final String STAGING_DIR = strings[136];
			stagingDir = baseDir + File.separator + STAGING_DIR;
			
			if(!new File(stagingDir).exists()){
				new File(stagingDir).mkdir();
			}
			
			ConfigUtil.validateDir(strings[135], stagingDir);
			
			return stagingDir;
		}catch(Exception e){
			throw new PortalException(e.getLocalizedMessage());
		}
	}
	
	
	/**
	 * Resolves path under a content sub-folder and returns null when the path escapes that folder,
	 * the file is absent or reading fails. For example, "../x" normalizes to a path outside the
	 * folder and yields null.
	 */
	@Override
	public  String getContent(String path) throws Exception {
		String itemData = null;
		try{
			String contentDir = baseDir +File.separator+ strings[9];
			String filePath = contentDir + File.separator + path;
			if(!isWithinDir(contentDir, filePath)) return itemData;
			if(!new File(filePath).exists()) return itemData;
			itemData = FileUtil.readFileAsString(filePath);	
		} catch (Exception e) {
			logger.log(Level.DEBUG, CommonLogCode.NO_CODE, e.getLocalizedMessage());
		}
		return itemData;
	}
	
	/**
	 * Copies all of baseDir into the backup sub-folder only when that folder is absent or empty,
	 * so an existing non-empty backup is kept. Returns the given location unchanged.
	 */
	@Override
	public String backupContentStore(String contentBackupLocation, String srcContentStoreJson) throws Exception{
		String backupContentPath = contentBackupLocation + File.separator + strings[3];
		try{
			File dir = new File(backupContentPath);
			if(!dir.exists() || dir.list().length == 0 ){
				ConfigUtil.copyDir(baseDir, backupContentPath, true);
			}			
		}catch(Exception e){
			throw e;
		}
		
		return contentBackupLocation;
	}

	
	@Override
	public JSONObject getUpgradeBackupPropertiesJson(String contentBackupLocation) throws Exception {
		// Reads from the backup location rather than baseDir; returns null when the file is
		// absent.
		String backupPropertiesFolder = contentBackupLocation + File.separator + strings[66];
		String propertiesFolder = backupPropertiesFolder + File.separator + strings[67] + File.separator + strings[68];
		String path = propertiesFolder + File.separator + strings[69];
		if(new File(path).exists())
			return new JSONObject(FileUtil.readFileAsString(path));
		return null;
	}
	
	@Override
	public JSONObject getAccountSettings()  throws Exception {
		// One segment comes from AdminProperties, so the path depends on that setting; returns
		// null when the file is absent.
		String path = baseDir +File.separator+ strings[10]+ File.separator +strings[13] + File.separator + AdminProperties.get(strings[12]) + File.separator + strings[11] ;
		if(new File(path).exists())
			return new JSONObject(FileUtil.readFileAsString(path));
		return null;
	}

	@Override
	public void SaveAccountSettings(JSONObject accountSettingsJson) throws Exception {
		// Overwrites the account settings file with the serialized JSON; the path includes a
		// segment read from AdminProperties.
		String filePath = baseDir +File.separator+ strings[83]+ File.separator +strings[82]
				+ File.separator + AdminProperties.get(strings[84]) +  File.separator + strings[81];
		FileUtil.writeStringToFile(filePath, accountSettingsJson.toString(), true);
		
	}

	@Override
	public JSONObject getUpgradeBackupAccountSettings(String contentBackupLocation) throws Exception {
		// Looks under the backup location; the final path names a file, despite the variable name,
		// and null is returned when it is absent.
		String backupPropertiesFolder = contentBackupLocation + File.separator + strings[137];
		String accountSecurityFolder = backupPropertiesFolder + File.separator + strings[140]
				+ File.separator + strings[139] + File.separator + AdminProperties.get(strings[138])	+ File.separator + strings[141];
		if(new File(accountSecurityFolder).exists())
			return new JSONObject(FileUtil.readFileAsString(accountSecurityFolder));
		return null;
	}

	@Override
	public void putContent(String path, String content)	throws Exception {
			// Writes under a content sub-folder; the escape check below keeps the target inside
			// it.
			String contentDir = baseDir + File.separator + strings[24];
			String filePath = contentDir + File.separator + path;
			File file = new File(filePath);
		try{			
			if (!isWithinDir(contentDir, filePath)) {
				throw new IllegalArgumentException(path);
			}
			// An existing directory at the target path is rejected rather than overwritten.
			if (file.exists()&&file.isDirectory()) {
				throw new PortalException(strings[25] + path + strings[23]);
			}
			
			//Make sure the folder hierarchy specified by the path exists
			File fileParent = new File(file.getParent());
			if(!fileParent.exists()){
				// mkdirs creates every missing parent folder, so nested item paths can be written
				// on first use.
				fileParent.mkdirs();
			}
			FileUtil.writeStringToFile(file.getPath(), content, true);
		} catch (Exception e) {
			logger.log(Level.DEBUG, CommonLogCode.NO_CODE, e.getLocalizedMessage());
			throw e;
		}
	}

	
	@Override
	public JSONObject getContentStoreJson() throws Exception {
		// Returns whatever the last setContentStoreJson call stored, or null if it was never
		// called.
		return contentStoreJson;
	}

	@Override
	public void setContentStoreJson(JSONObject contentStoreJson) throws Exception { 
		this.contentStoreJson=contentStoreJson;
	}

	@Override
	public IObjectStore getObjectStore() {
		return null;
	}

	@Override
	public void rollbackContentStore(String backupKeyPrefix, JSONObject backupContentStoreJson) throws ImportSiteException, Exception {
		try{
			// An empty or missing backup location skips the restore entirely. Otherwise the
			// content is re-imported through importContentStore, whose failures arrive as
			// PortalException rather than ImportSiteException.
			String backupLocation = backupContentStoreJson.optString(strings[36]);
			if(!StringUtils.isEmpty(backupLocation)){
				importContentStore(backupLocation, backupContentStoreJson.toString());
			}
			
		}catch(ImportSiteException e){
			throw e;
		}
	}	

	//checks that the normalized file path lies inside the given directory
	private static boolean isWithinDir(String dir, String filePath) {
		// Both sides are made absolute and normalized, so "a/../b" collapses before comparing.
		// Path.startsWith compares whole name elements, so "/c/items2" does not count as being
		// inside "/c/items"; symbolic links are not resolved.
		Path base = Paths.get(dir).toAbsolutePath().normalize();
		return Paths.get(filePath).toAbsolutePath().normalize().startsWith(base);
	}

	//rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast is erased at runtime, so the original Throwable is thrown as is, with its type
		// and stack trace unchanged.
		throw (T) thrown;
	}
	
}
