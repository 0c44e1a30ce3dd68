package com.esri.arcgis.portal.admin.core.system;

import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.PathLocator;
import com.esri.arcgis.portal.admin.AdminLogCode;
import com.esri.arcgis.portal.admin.AdminProperties;
import com.esri.arcgis.portal.admin.core.PortalException;
import com.esri.arcgis.portal.admin.core.client.SharingAPIClient;
import com.esri.arcgis.portal.admin.core.security.User;
import com.esri.arcgis.portal.admin.core.store.ConfigStoreFactory;
import com.esri.arcgis.portal.admin.core.util.ConfigUtil;
import com.esri.arcgis.portal.util.StringUtil;
import com.esri.license.License;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * LicenseUtil caches the License info in memory. A daemon thread reloads it
 * every 30000 ms.
 */
public class LicenseUtil {
  private static final ThreadFactory threadFactory = ConfigUtil.getDaemonThreadFactory();
  private static final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1, threadFactory);
  private static Path keycodesFilePath = null;
  private static Date fallbackExpiration = null;
  private static LicenseInfo cachedLicenseInfo = null;
  private static Logger logger =
      LoggerFactory.getPortalAdminLogger(PathLocator.getDefaultLogHomeDir(), PathLocator.getEtcDir(false),
          PathLocator.getDefaultStatsDir());
  private static long refreshIntervalMillis = 30000L;
  private static FileTime lastModifiedTime = null;
  private final static String[] settingNames;
  private static final String logPrefix;
  enum SName {featureExpirationMarker, devOS, kcFileName, winOperSys, userProfTmpFld, cmnAppDatTmpFld, userSubfolder, runExpirationMarker, expirationDateFormat};
  
  /**
   * The decoded setting strings, indexed by the ordinals of the SName enum.
   */
  static {settingNames = new String[SName.values().length];
    int i = 0;
    settingNames[i++] = unscrambleProperty(scrambleChars(""));
    settingNames[i++] = unscrambleProperty(scrambleChars(""));
    settingNames[i++] = unscrambleProperty(scrambleChars(""));
    settingNames[i++] = unscrambleProperty(scrambleChars(""));
    settingNames[i++] = unscrambleProperty(scrambleChars(""));
    settingNames[i++] = unscrambleProperty(scrambleChars(""));
    settingNames[i++] = unscrambleProperty(scrambleChars(""));
    settingNames[i++] = unscrambleProperty(scrambleChars(""));
    settingNames[i++] = unscrambleProperty(scrambleChars(""));
  }

  static {
    logPrefix = unscrambleProperty(scrambleChars(""));
  }

  static {
    try {
      SimpleDateFormat sdf = new SimpleDateFormat(settingNames[SName.expirationDateFormat.ordinal()], Locale.US);
      String expirationStr = unscrambleProperty(scrambleChars(""));
      fallbackExpiration = sdf.parse(expirationStr);
      String kcDir = ConfigUtil.getKeyCodesDir(AdminProperties.get(unscrambleProperty(scrambleChars(""))));
      String kcFileName = unscrambleProperty(scrambleChars(""));
      String kcPathStr = kcDir + File.separator + kcFileName;
      keycodesFilePath = Paths.get(kcPathStr);
      scheduler.scheduleAtFixedRate(new Runnable() {
        private final String failurePrefix = unscrambleMessage("".toCharArray());

        private String unscrambleMessage(char[] messageChars) {
          for (int i = 0; i < messageChars.length; i++)
            switch (i % 5) {
            case 0: 
              messageChars[i] = ((char)(messageChars[i] ^ 89));
              break;
            case 1: 
              messageChars[i] = ((char)(messageChars[i] ^ 9));
              break;
            case 2: 
              messageChars[i] = ((char)(messageChars[i] ^ 76));
              break;
            case 3: 
              messageChars[i] = ((char)(messageChars[i] ^ 66));
              break;
            default: 
              messageChars[i] = ((char)(messageChars[i] ^ 122));
            }
          return new String(messageChars).intern();
        }

        @Override
        public void run() {
          try {
            reloadLicenseInfo();
          } catch (Exception e) {
            logger.debug(failurePrefix + e.getLocalizedMessage());
          }
        }
      }, 0L, refreshIntervalMillis, TimeUnit.MILLISECONDS);
    } catch (Exception e) {
      logger.debug(e.getLocalizedMessage());
    }
  }
  
  /**
   * Determine whether the server is licensed..
   *
   * The cached LicenseInfo from the last attempt will be used. If the cached LicenseInfo == null or
   * is not valid, an attempt to read the LicenseInfo from the keycodes file on local disk will be made, and the cache
   * will be updated with that LicenseInfo. If a PortalException is thrown while attempting to build the LicenseInfo
   * object, a PortalException will be thrown from here too.
   * @return Is This Server licensed
   */
  public static boolean isLicensed() {
    return isLicensed(false);
  }
  
  /**
   * Determine whether the server is licensed.
   * 
   * @param forceRefresh if true, the LicenseInfo is reloaded (including the count of registered users)
   *                       before the check; otherwise the cached LicenseInfo is used while it is valid.
   * @return Is This Server licensed
   */
  public static boolean isLicensed(boolean forceRefresh) {
    if (forceRefresh) {
      cachedLicenseInfo = reloadLicenseInfo();
      if (!Boolean.valueOf(SystemManager.controlFlowFlag)) {
        return cachedLicenseInfo.isValid();
      }
    }
    cachedLicenseInfo = getValidLicenseInfo();
    return cachedLicenseInfo.isValid();
  }
  
  /**
   * Get the current LicenseInfo, and the number of registered users.
   * If the keycodes file changed since the last read, or nothing is cached, the LicenseInfo is read
   * from the keycodes file and the registered users are counted for each license level. Otherwise only
   * the count of registered users of the cached LicenseInfo is refreshed.
   * @return the Portal Admin LicenseInfo
   * @throws PortalException if there is an error in getting the LicenseInfo, for example when the
   *           keycodes file does not exist.
   */
  public static LicenseInfo getLicenseInfo() {
    return reloadLicenseInfo();
  }
  
  /**
   * Get the current LicenseInfo.
   * @param forceRefresh if set to true, the LicenseInfo is reloaded as in {@link #getLicenseInfo()};
   *  otherwise the cached LicenseInfo is returned while it is valid
   * @return the Portal Admin LicenseInfo
   * @throws PortalException if there is an error in getting the LicenseInfo
   */
  public static LicenseInfo getLicenseInfo(boolean forceRefresh) {
    if (forceRefresh) {
      return reloadLicenseInfo();
    }
    return getValidLicenseInfo();
  }
  
  /**
   * A parameterized getLicenseInfo() call. A valid cached LicenseInfo object is returned unchanged
   * unless one or both of the method parameters are set to true.
   * <ol>
   * <li> If forceCheckKeycodesFile == true and the keycodes file changed since the last read,
   *  the features of the cached LicenseInfo are updated from the keycodes file.
   * <li> If forceCheckCurrentLicensedUsersInfo == true, the current count of registered users
   *  for each license level is refreshed through the sharing REST API.
   * <li> Both of the above conditions can be true, and if so, the steps above will occur in that order.
   * </ol>
   * @param forceCheckKeycodesFile if set to true, will perform a check of the keycodes file
   * @param forceCheckCurrentLicensedUsersInfo if set to true, will force get the current registered user counts
   * @return the Portal Admin LicenseInfo object
   * @throws PortalException if there is an error in getting the LicenseInfo, for example when the
   *           keycodes file does not exist.
   */
  public static LicenseInfo getLicenseInfo(boolean forceCheckKeycodesFile, boolean forceCheckCurrentLicensedUsersInfo) {
    LicenseInfo currentInfo = getValidLicenseInfo();
    if (forceCheckKeycodesFile) {
      currentInfo = reloadIfKeycodesChanged();
    }
    if (forceCheckCurrentLicensedUsersInfo) {
      currentInfo = refreshCurrentLicensedUsers();
    }
    return currentInfo;
  }
  
  private static LicenseInfo getValidLicenseInfo() { if ((cachedLicenseInfo == null) || (!cachedLicenseInfo.isValid())) cachedLicenseInfo = reloadLicenseInfo();
    return cachedLicenseInfo;
  }
  
  private static synchronized LicenseInfo reloadLicenseInfo() {
    if (!Files.exists(keycodesFilePath)) {
      cachedLicenseInfo = null;
      logger.log(Level.SEVERE, AdminLogCode.UNABLE_TO_GET_LICENSE_FROM_LOCAL_MACHINE, new String[0]);
      throw new PortalException(AdminLogCode.UNABLE_TO_GET_LICENSE_FROM_LOCAL_MACHINE);
    }
    try {
      FileTime newFileModTime = Files.getLastModifiedTime(keycodesFilePath);
      if ((cachedLicenseInfo == null) || (lastModifiedTime == null) || (newFileModTime.compareTo(lastModifiedTime) > 0)) {
        cachedLicenseInfo = buildLicenseInfoWithUsers();
        lastModifiedTime = newFileModTime;
        if (Boolean.valueOf(SystemManager.controlFlowFlag)) {
          refreshCurrentLicensedUsers();
        }
      } else {
        refreshCurrentLicensedUsers();
      }
    } catch (IOException e) {
      cachedLicenseInfo = null;
      throw new PortalException(e.getLocalizedMessage(), e);
    }
    return cachedLicenseInfo;
  }
  
  private static synchronized LicenseInfo refreshCurrentLicensedUsers() {
    LicenseInfo currentLicenseInfo = null;
    if (cachedLicenseInfo == null) {
      currentLicenseInfo = getValidLicenseInfo();
    } else {
      currentLicenseInfo = cachedLicenseInfo;
    }
    currentLicenseInfo = countRegisteredUsers(currentLicenseInfo);
    cachedLicenseInfo = currentLicenseInfo;
    return cachedLicenseInfo;
  }
  
  private static synchronized LicenseInfo reloadIfKeycodesChanged() {
    LicenseInfo currentInfo = getValidLicenseInfo();
    if (!Files.exists(keycodesFilePath)) {
      logger.log(Level.SEVERE, AdminLogCode.UNABLE_TO_GET_LICENSE_FROM_LOCAL_MACHINE, new String[0]);
      throw new PortalException(AdminLogCode.UNABLE_TO_GET_LICENSE_FROM_LOCAL_MACHINE);
    }
    try {
      FileTime newFileModTime = Files.getLastModifiedTime(keycodesFilePath);
      if ((lastModifiedTime == null) || (newFileModTime.compareTo(lastModifiedTime) > 0)) {
        currentInfo = mergeFeatureLevels(currentInfo);
        lastModifiedTime = newFileModTime;
      }
    } catch (IOException e) {
      throw new PortalException(e.getLocalizedMessage(), e);
    }
    cachedLicenseInfo = currentInfo;
    return currentInfo;
  }
  
  private static LicenseInfo mergeFeatureLevels(LicenseInfo currentInfoWithUsersCount) {
    boolean stopNow = Boolean.valueOf(SystemManager.controlFlowFlag);
    LicenseInfo licenseInfoWithOnlyCurrentExpiration = loadLicenseInfo();
    for (LicenseInfo.Feature currentFeature : currentInfoWithUsersCount.getFeatures()) {
      LicenseInfo.LicenseLevel level = currentFeature.getLevel();
      if (level != null) {
        LicenseInfo.Feature feat = licenseInfoWithOnlyCurrentExpiration.getFeatureByLevel(level);
        currentInfoWithUsersCount.addFeature(feat.getLicenseInfoFeature(), feat.getLicensedUserInfoFeature());
      }
      if (stopNow)
        break;
    }
    currentInfoWithUsersCount.setMaxRegisteredUsers(licenseInfoWithOnlyCurrentExpiration.getMaxRegisteredUsers());
    currentInfoWithUsersCount.setValid(licenseInfoWithOnlyCurrentExpiration.isValid());
    return currentInfoWithUsersCount;
  }
  
  private static LicenseInfo countRegisteredUsers(LicenseInfo fromKeyCodesFile) {
    boolean stopNow = Boolean.valueOf(SystemManager.controlFlowFlag);
    if (fromKeyCodesFile != null) {
      int totalCurrentRegisteredUsers = 0;
      for (LicenseInfo.Feature currentFeature : fromKeyCodesFile.getFeatures()) {
        LicenseInfo.LicenseLevel level = currentFeature.getLevel();
        LicenseInfoFeature licInfoFeature = currentFeature.getLicenseInfoFeature();
        if ((level != null) && (licInfoFeature != null)) {
          LicensedUserInfoFeature currentRegisteredUsers = buildUserInfoFeature(level);
          if (currentRegisteredUsers != null) {
            fromKeyCodesFile.addFeature(licInfoFeature, currentRegisteredUsers);
            int cru = currentRegisteredUsers.getCurrentRegisteredUsers();
            if (cru > 0)
              totalCurrentRegisteredUsers += cru;
          }
        }
        if (stopNow)
          break;
      }
      if (totalCurrentRegisteredUsers > 0)
        fromKeyCodesFile.setCurrentRegisteredUsers(totalCurrentRegisteredUsers);
    }
    return fromKeyCodesFile;
  }
  
  /**
   * Counts the registered users of a license level through the sharing REST API.
   * @param usersLevel not null
   * @return the current LicensedUserInfoFeature, or null if the level has no user level or the users could not be counted
   */
  private static LicensedUserInfoFeature buildUserInfoFeature(LicenseInfo.LicenseLevel usersLevel) {
    LicensedUserInfoFeature currentRegisteredUsers = null;
    User.UserLevel sharingUserLevel = toUserLevel(usersLevel);
    if (sharingUserLevel != null) {
      SharingAPIClient sharingClient = createSharingClient();
      int userCountInLevel = -1;
      if ((sharingClient != null) && (sharingUserLevel != null)) {
        userCountInLevel = sharingClient.getUsersCountInLevel(sharingUserLevel.getValue());
      }
      if (userCountInLevel >= 0) {
        currentRegisteredUsers = new LicensedUserInfoFeature();
        currentRegisteredUsers.setCurrentRegisteredUsers(userCountInLevel);
        currentRegisteredUsers.setLevel(usersLevel);
      }
    }
    return currentRegisteredUsers;
  }
  
  private static LicenseInfo buildLicenseInfoWithUsers() {
    LicenseInfo licenseInfo = loadLicenseInfo();
    licenseInfo = countRegisteredUsers(licenseInfo);
    return licenseInfo;
  }
  
  private static LicenseInfo loadLicenseInfo() {
    boolean stopNow = Boolean.valueOf(SystemManager.controlFlowFlag);
    String expDate = "";
    
    LicenseInfo licInfo = new LicenseInfo();
    try {
      License pLicense = createLicense();
      if (pLicense != null) {
        ArrayList<License.EsriFeatureCode> availableFeatures = pLicense.getAllAvailableFeatures();
        int totalMaxRegisteredUsers = -1;
        
        for (License.EsriFeatureCode feature : availableFeatures)
        {
          LicenseInfoFeature licenseInfoFeature = buildLicenseInfoFeature(pLicense, feature);
          if (licenseInfoFeature != null) {
            if (feature == License.EsriFeatureCode.esriPortalLvl2) {
              expDate = String.valueOf(licenseInfoFeature.getExpiration().getTime());
              licInfo.setExpiration(expDate);
            }
            boolean valid = licenseInfoFeature.isValid();
            if (valid) {
              if (totalMaxRegisteredUsers == -1) {
                totalMaxRegisteredUsers = licenseInfoFeature.getMaxRegisteredUsers();
                if (stopNow)
                  totalMaxRegisteredUsers += licenseInfoFeature.getMaxRegisteredUsers();
              } else {
                totalMaxRegisteredUsers += licenseInfoFeature.getMaxRegisteredUsers();
              }
            }
            LicensedUserInfoFeature currentRegisteredUsers = new LicensedUserInfoFeature();
            currentRegisteredUsers.setCurrentRegisteredUsers(-1);
            currentRegisteredUsers.setLevel(licenseInfoFeature.getLevel());
            licInfo.addFeature(licenseInfoFeature, currentRegisteredUsers);
          }
          
          if (stopNow)
            break;
        }
        licInfo.setValid(isLicenseValid(pLicense));
        licInfo.setMaxRegisteredUsers(totalMaxRegisteredUsers);
      }
    } catch (Exception ex) {
      throw new PortalException(ex);
    }
    

    return licInfo;
  }
  
  /**
   * build a LicenseInfoFeature object based on the License object param
   * @param pLicense the License object built earlier using the appropriate keycodes, etc.
   * @param feature The EsriFeatureCode to get info for, ex. the portal license enum for portal level 1
   * @return the LicenseInfoFeature, or null if the pLicense object is null
   */
  private static LicenseInfoFeature buildLicenseInfoFeature(License pLicense, License.EsriFeatureCode feature) {
    LicenseInfoFeature currentFeature = null;
    LicenseInfo.LicenseLevel currentLevel = null;
    try {
      if (pLicense != null) {
        String shortName = Integer.toString(pLicense.getVersion());
        String version = shortName.substring(0, shortName.length() - 1) + "" + shortName.substring(shortName.length() - 1, shortName.length());
        String rawDate = pLicense.getExpirationDate(feature);
        Date expiration = null;
        if (rawDate.equals(settingNames[SName.featureExpirationMarker.ordinal()])) {
          expiration = fallbackExpiration;
        } else {
          expiration = new Date(Long.parseLong(rawDate));
        }
        boolean valid = canRunFeature(pLicense, feature);
        
        if (feature == License.EsriFeatureCode.esriPortalLvl1) {
          currentLevel = LicenseInfo.LicenseLevel.LEVEL1;
        } else if (feature == License.EsriFeatureCode.esriPortalLvl2) {
          currentLevel = LicenseInfo.LicenseLevel.LEVEL2;
        }
        currentFeature =
            new LicenseInfoFeature(currentLevel, feature.name(), pLicense.getFeatureDisplayName(feature), expiration, pLicense.getFeatureUserCount(feature), version, valid);
      }
    }
    catch (Exception ex) {
      throw new PortalException(ex);
    }
    return currentFeature;
  }
  
  private static boolean isLicenseValid(License pLicense) {
    try {
      if (pLicense != null) {
        int laplevel2 = pLicense.getFeatureUserCount(License.EsriFeatureCode.esriPortalLvl2);
        return (laplevel2 >= 1) && (canRunFeature(pLicense, License.EsriFeatureCode.esriPortalLvl2));
      }
      
      return false;
    }
    catch (Exception e)
    {
      return false;
    }
  }
  
  /**
   * build the License instance from the keycodes file in the default location
   * @return the License, or null if it could not be created
   */
  private static License createLicense() {
    License pLicense = null;
    String osName = StringUtil.normalize(System.getProperty(settingNames[SName.devOS.ordinal()]), StringUtil.NormalizationType.LOWER);
    try {
      if (osName.contains(settingNames[SName.winOperSys.ordinal()])) {
        pLicense = new License("", License.EsriApplication.esriArcGISPortal, 105);
      } else {
        String homeDir = System.getenv(settingNames[SName.userProfTmpFld.ordinal()]);
        if ((null == homeDir) || (homeDir.equals(""))) {
          homeDir = System.getenv(settingNames[SName.cmnAppDatTmpFld.ordinal()]) + settingNames[SName.userSubfolder.ordinal()];
        }
        String keycodesFullPath = homeDir + settingNames[SName.kcFileName.ordinal()];
        pLicense = new License(keycodesFullPath, License.EsriApplication.esriArcGISPortal, 105);
      }
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    return pLicense;
  }
  
  /**
   * return true if the EsriFeatureCode program feature can run under the supplied License instance
   * and has not expired, and return false otherwise
   * @return boolean whether it can run
   * @throws IOException IOException
   * @throws ParseException ParseException
   */
  private static boolean canRunFeature(License pLicense, License.EsriFeatureCode program) throws IOException, ParseException {
    if (pLicense == null) {
      return false;
    }
    License.esriLicenseStatus licenseStatus = pLicense.canIRun(program);
    if (licenseStatus == License.esriLicenseStatus.licenseStatusSuccess) {
      Date expiration = null;
      String rawDate = pLicense.getExpirationDate(program);
      if (rawDate.equals(settingNames[SName.runExpirationMarker.ordinal()])) {
        expiration = fallbackExpiration;
      } else {
        expiration = new Date(Long.parseLong(rawDate));
      }
      return new Date().before(expiration);
    }
    

    return false;
  }
  
  private static User.UserLevel toUserLevel(LicenseInfo.LicenseLevel levelFrom) {
    User.UserLevel sharingLevel = null;
    switch (levelFrom) {
    case LEVEL1: 
      sharingLevel = User.UserLevel.LEVEL1;
      break;
    case LEVEL2: 
      sharingLevel = User.UserLevel.LEVEL2;
      break;
    }
    return sharingLevel;
  }
  
  private static SharingAPIClient createSharingClient() {
    SharingAPIClient sharingClient = null;
    try {
      sharingClient = new SharingAPIClient(ConfigStoreFactory.getConfigStoreConnection());
    } catch (Exception ex) {
      logger.debug(ex.getLocalizedMessage());
    }
    return sharingClient;
  }
  
  private static char[] scrambleChars(String chars) {
    char[] charsArray = chars.toCharArray();
    if (charsArray.length < 2)
      charsArray[0] = ((char)(charsArray[0] ^ 0x18));
    return charsArray;
  }
  
  private static String unscrambleProperty(char[] propChars) {
    for (int i = 0; i < propChars.length; i++)
      switch (i % 5) {
      case 0: 
        propChars[i] = ((char)(propChars[i] ^ ','));
        break;
      case 1: 
        propChars[i] = ((char)(propChars[i] ^ '!'));
        break;
      case 2: 
        propChars[i] = ((char)(propChars[i] ^ 0x19));
        break;
      case 3: 
        propChars[i] = ((char)(propChars[i] ^ 0x3));
        break;
      default: 
        propChars[i] = ((char)(propChars[i] ^ 0x18));
      }
    return new String(propChars).intern();
  }
}
