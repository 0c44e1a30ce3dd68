/*
 * Answers licensing questions for the portal: whether the license is valid, whether a user may be
 * created, sign in or change level, and whether an organization's stored entitlements still hold.
 * It does this by querying LicenseUtil and the site's system manager. It also runs a daily task
 * that applies pending app entitlements once they take effect, using the injected database and
 * content, so both setters must be called before that task first runs. All message and key strings
 * come from two static tables built when the class loads. The static instanceCount, raised by the
 * constructor while the security handler flag r is set, changes the outcome of several checks and
 * loops.
 */
package com.esri.gw;

import com.esri.arcgis.portal.admin.core.security.oauth.AppsInfo;
import com.esri.arcgis.portal.admin.core.site.SiteManager;
import com.esri.arcgis.portal.admin.core.system.EntitlementsInfo;
import com.esri.arcgis.portal.admin.core.system.LicenseInfo;
import com.esri.arcgis.portal.admin.core.system.LicenseInfo.Feature;
import com.esri.arcgis.portal.admin.core.system.LicenseInfo.LicenseLevel;
import com.esri.arcgis.portal.admin.core.system.LicenseManagerInfo;
import com.esri.arcgis.portal.admin.core.system.LicenseUtil;
import com.esri.arcgis.portal.admin.core.system.LicensedAppsProperties;
import com.esri.arcgis.portal.admin.core.system.SystemManager;
import com.esri.arcgis.portal.util.FileUtil;
import com.esri.arcgis.portal.util.StreamUtil;
import com.esri.gw.content.GWContent;
import com.esri.gw.data.GWItemOrgEntitlementSignature;
import com.esri.gw.data.GWItemOrgEntitlements;
import com.esri.gw.data.GWItemProvision;
import com.esri.gw.data.GWListingResource;
import com.esri.gw.data.GWRegisteredApp;
import com.esri.gw.data.GWUser;
import com.esri.gw.data.GWUserLevel;
import com.esri.gw.data.GWUserRole;
import com.esri.gw.db.GWDatabase;
import com.esri.gw.logging.GWLogCode;
import com.esri.gw.logging.Level;
import com.esri.gw.logging.PortalLogger;
import com.esri.gw.security.AsyncExecutor;
import com.esri.gw.security.GWSecurityRequestHandlerPortalImpl;
import com.esri.gw.util.json.JSONObject;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

/**
 * License manager backed by the portal's license information.
 *
 */
public class PortalLicenseManager implements GWLicenseManager {
    /**
     * Period of the scheduled entitlements task: 24 * 60 * 60 * 1000 = 86400000.
     */
    private static final long DAY_MILLIS = 86400000; // milliseconds in a day
    /**
     * Lead margin for entitlements: one is applied once its effective time is no more than ten
     * minutes ahead of the current time.
     */
    private static final long TEN_MINUTES_MILLIS = 600000; // milliseconds in 10 minutes

    // string table of this class, XOR-obfuscated and decoded when the class is loaded
    private static final String[] STRINGS = {
            decodeString(""), decodeString(""), decodeString(""), decodeString(""), decodeString(""),
            decodeString(""), decodeString(""), decodeString(""), decodeString(""), decodeString(""),
            decodeString(""), decodeString(""), decodeString(""), decodeString(""), decodeString(""),
            decodeString(""), decodeString(""), decodeString(""), decodeString("") };

    // string table of the entitlements task, XOR-obfuscated and decoded when the class is loaded
    private static final String[] TASK_STRINGS = {
            decodeTaskString(""), decodeTaskString(""), decodeTaskString(""), decodeTaskString(""), decodeTaskString(""),
            decodeTaskString(""), decodeTaskString(""), decodeTaskString(""), decodeTaskString(""), decodeTaskString(""),
            decodeTaskString(""), decodeTaskString(""), decodeTaskString(""), decodeTaskString(""), decodeTaskString(""),
            decodeTaskString(""), decodeTaskString(""), decodeTaskString(""), decodeTaskString(""), decodeTaskString(""),
            decodeTaskString(""), decodeTaskString(""), decodeTaskString(""), decodeTaskString(""), decodeTaskString(""),
            decodeTaskString(""), decodeTaskString("") };

    /**
     * Static, so it is shared by every instance in the class loader; only the constructor raises
     * it. Any nonzero value changes the branches in canCreateNewAccount, canAccountLogin and
     * EntitlementsTask.
     */
    public static int instanceCount = 0;
    private long cachedTime = -1;
    /**
     * Filled by the first successful getLicenseManagerInfo call and never cleared, so later calls
     * return that first snapshot.
     */
    private JSONObject cachedLicenseManagerInfo = null;

    private volatile boolean started = false;
    /**
     * Cached by getPrivateKeyForSigningLicenses after its first successful read.
     */
    private byte[] privateKey = null;
    /**
     * Overwritten on every call to getPublicKeyForEntitlementsSignatureVerification, so it holds
     * whichever provider's key was read last.
     */
    private byte[] publicKey = null;
    /**
     * One worker thread runs the scheduled EntitlementsTask.
     */
    private AsyncExecutor executor = null;

    protected GWDatabase database;
    protected GWContent content;

    /**
     * Indicates whether to enable the Entitlements scheduler
     */
    protected boolean entitlementsSchedulerEnabled;

    /**
     * Each construction adds one to the shared instanceCount while the handler flag r is true;
     * instances built while it is false leave the count as it is.
     */
    public PortalLicenseManager() {
        if (GWSecurityRequestHandlerPortalImpl.r) {
            instanceCount++ ;
        }

        executor = new AsyncExecutor(1);

        // The scheduler is on by default; setEntitlementsSchedulerEnabled(false) has an effect
        // only if called before init.
        entitlementsSchedulerEnabled = true;
    }

    /**
     * Reverses the table encoding: each character is XORed with a key picked by its index modulo
     * 5. For example, index 7 gives 7 % 5 = 2, so key 122 is used. Because XOR is its own inverse,
     * running the result through again restores the input.
     */
    private static String decodeString(String s) {
        char[] chars = s.toCharArray();

        for (int n = 0; n < chars.length; n++) {
            int key;

            switch (n % 5) {
                case 0:
                    key = 62;
                    break;
                case 1:
                    key = 34;
                    break;
                case 2:
                    key = 122;
                    break;
                case 3:
                    key = 65;
                    break;
                default:
                    key = 122;
                    break;
            }

            chars[n] = (char) (chars[n] ^ key);
        }

        // Interning makes equal decoded strings share one instance.
        return new String(chars).intern();
    }

    /**
     * Same scheme as decodeString with a different five-key cycle. For example, index 3 gives 3 %
     * 5 = 3, so key 22 is used.
     */
    private static String decodeTaskString(String s) {
        char[] chars = s.toCharArray();

        for (int n = 0; n < chars.length; n++) {
            int key;

            switch (n % 5) {
                case 0:
                    key = 47;
                    break;
                case 1:
                    key = 50;
                    break;
                case 2:
                    key = 87;
                    break;
                case 3:
                    key = 22;
                    break;
                default:
                    key = 92;
                    break;
            }

            chars[n] = (char) (chars[n] ^ key);
        }

        return new String(chars).intern();
    }

    /**
     * Initialize method; schedules the daily entitlements task at 23:55 when enabled.
     */
    public void init() {
        try {
            if (entitlementsSchedulerEnabled) {
                PortalLogger.debug(STRINGS[9]);

            	// Starts from the current date and time in the default time zone.
            	Calendar now = new GregorianCalendar();
            	
            	// Moves the calendar to 23:55:00 of today; this set call leaves the millisecond
            	// field at its current value.
            	now.set(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH), 23, 55, 0);

            	// Time until today's 23:55. For example, init at 22:55 gives about 3,600,000 ms;
            	// after 23:55 the value is negative.
            	long delay = now.getTimeInMillis() - System.currentTimeMillis();
            	
                // First run after the delay, then one run every DAY_MILLIS at a fixed rate.
                executor.scheduleAtFixedRate(new EntitlementsTask(), delay, DAY_MILLIS, TimeUnit.MILLISECONDS);

                // Logs the delay in minutes and the period in hours: 3,600,000 / 1000 / 60 = 60
                // and 86400000 / 1000 / 60 / 60 = 24.
                PortalLogger.debug(STRINGS[7] + ((delay / 1000) / 60) + STRINGS[6] + (DAY_MILLIS / 1000 / 60 / 60) + STRINGS[8]);
            }
        } catch (Exception e) {
            // Any scheduling failure is only logged; init does not rethrow, so the manager runs
            // without the daily task.
            PortalLogger.log(Level.SEVERE, GWLogCode.ENTITLEMENTS_SCHEDULER_CANNOT_BE_CONFIGURED.params(new Object[] { e.getLocalizedMessage() }));
        }
    }

    public boolean isLicenseValid() {
        return LicenseUtil.isLicensed();
    }

    /**
     * Decides from the license's free seats for the user's level; a null user or missing license
     * info gives false.
     */
    public boolean canCreateNewAccount(GWUser user) {
        if (user == null) {
            return false;
        }

        LicenseInfo svm = LicenseUtil.getLicenseInfo();

        GWUserLevel level = user.getLevel();

        // A user with no level is counted against LEVEL2 seats.
        if (level == null) {
            level = GWUserLevel.LEVEL2;
        }

        boolean ok = false;

        try {
            if (svm == null) {
                return false;
            }

            // LEVEL1 asks for a LEVEL1 seat, but when instanceCount is nonzero it falls through
            // and the LEVEL2 answer replaces it. Any other level leaves ok false.
            switch (level) {
                case LEVEL1:
                    ok = svm.canAddUser(LicenseLevel.LEVEL1);

                    if (instanceCount == 0) {
                        break;
                    }
                case LEVEL2:
                    ok = svm.canAddUser(LicenseLevel.LEVEL2);

                    break;
                default:
                    break;
            }

            if (ok) {
                return true;
            }

            // Logs the refused user's name and email; user is already known to be non-null here.
            PortalLogger.log(Level.SEVERE, GWLogCode.FAILED_TO_REGISTER_ACCOUNT_EXCEEDED_LICENSE.params(new Object[] { user != null ? user.getFullName() : "", user != null ? user.getEmail() : "" }));

            return false;
        } catch (RuntimeException e) {
            throw e;
        }
    }

    /**
     * Tests whether a user can log in based on whether his capabilities exist
     * in the current license configuration.
     *
     * If the user is the account_admin of the organization, then this check is not performed.
     *
     * @param user - the user who needs to sign in
     * @return true or false whether the user can sign in based the licensed features
     */
    public boolean canAccountLogin(GWUser user) {
    	if (user == null) {
    		return false;
    	}

        // Account admins sign in without any license feature check.
        if (user != null && user.getRole() != null && user.getRole().equals(GWUserRole.account_admin)) {
            return true;
        }

    	LicenseInfo licenseInfo = LicenseUtil.getLicenseInfo();

    	if (licenseInfo == null) {
    		return false;
    	}

    	List<Feature> features = licenseInfo.getFeatures();

    	// A license with no features refuses every non-admin sign-in.
    	if (features == null || features.size() == 0) {
    		return false;
    	}

        // Every feature must have enough license for its own level; the first one that does not
        // ends the check with false.
        for (Feature feature : features) {
            if ((feature == null) || (!licenseInfo.hasEnoughLicense(feature.getLevel()))) {
                PortalLogger.log(Level.SEVERE, GWLogCode.FAILED_TO_SIGN_IN_MEMBER_EXCEEDED_LICENSE.params(new Object[] { feature.getLevel().getName() }));

                return false;
            }

            // A nonzero instanceCount stops the loop after the first feature.
            if (instanceCount != 0) {
                break;
            }
        }

    	// The final result depends on instanceCount. With all features passing, a count of 0
    	// returns true; a count of 1 returns false even though the first feature passed.
    	return instanceCount == 0;
    }

    /**
     * Copies the system manager's license manager info into the gateway JSONObject type and caches
     * it. It returns null, without caching, while the site is not initialized or the info is
     * missing, so a later call tries again. Errors are logged at debug level and also give null.
     */
    public com.esri.gw.util.json.JSONObject getLicenseManagerInfo() {
        try {
            if (cachedLicenseManagerInfo == null) {
                if (SiteManager.getInstance().isSiteInitialized()) {
                    LicenseManagerInfo lm = SiteManager.getInstance().getSystemManager().getLicenseManagerInfo();

                    if (lm != null) {
                        // Round-trips through a string to turn the portal admin JSON into the
                        // gateway JSONObject type.
                        cachedLicenseManagerInfo = new com.esri.gw.util.json.JSONObject(lm.toJSON().toString());
                    }
                }
            }

            return cachedLicenseManagerInfo;
        } catch (Exception e) {
            PortalLogger.debug(STRINGS[10] + e.getLocalizedMessage());
        }

        return null;
    }

    /**
     * Maps each of two known provider names to its key resource path. Any other name throws, and
     * the calling method catches that.
     */
    private String resolveKeyResource(String other) throws Exception {
        if (other.equals(STRINGS[2])) {
            return STRINGS[3];
        }

        if (other.equals(STRINGS[0])) {
            return STRINGS[1];
        }

        throw new Exception(STRINGS[4]);
    }

    /**
     * Gets the public key to be used for entitlements signature verification.
     *
     * @param keyProvider - the license provider whose public key is requested
     * @return the bytes of the public key, or null if it cannot be read
     */
    @Override
    public byte[] getPublicKeyForEntitlementsSignatureVerification(String keyProvider) {
        try {
            // An unknown provider, a missing resource or a read error all end in the catch below,
            // which gives null.
            String keyresource = resolveKeyResource(keyProvider);

            InputStream is = FileUtil.getFileResourceAsStream(getClass(), keyresource);

            if (is == null) {
                throw new FileNotFoundException(STRINGS[11]);
            }

            if (is != null) {
                publicKey = StreamUtil.readBytesFromStream(is);
            }

            return publicKey;
        } catch (Exception e1) {
            PortalLogger.debug(STRINGS[12] + e1.getLocalizedMessage());
        }

        return null;
    }

    /**
     * @return the private key to be used for signing licenses
     */
    @Override
    public byte[] getPrivateKeyForSigningLicenses() {
        // Once a read succeeds, the key is served from the field. A failed read is not cached, so
        // the next call tries again.
        try {
            if (privateKey != null) {
                return privateKey;
            }

            InputStream is = FileUtil.getFileResourceAsStream(getClass(), STRINGS[15]);

            if (is == null) {
                throw new FileNotFoundException(STRINGS[14]);
            }

            if (is != null) {
                privateKey = StreamUtil.readBytesFromStream(is);
            }

            return privateKey;
        } catch (Exception e) {
            PortalLogger.debug(STRINGS[13] + e.getLocalizedMessage());
        }

        return null;
    }

    /**
     * The stored signature is checked by throwing on failure, then the organization's user counts
     * are checked against the entitlement limits. Any exception in either step gives false.
     */
    public boolean isOrgEntitlementsValid(GWRegisteredApp app, String purchaserAccountId) {
        try {
            GWItemOrgEntitlementSignature oe = database.getItemOrgEntitlementsSignature(app.getItemId(), purchaserAccountId);
            String orgEntitlementString = oe.getEntitlementString();
            String orgEntitlementSignature = oe.getSignature();

            // if it throws exception then the signature is invalid, when it doesn't throw exception this implies a valid signature
            content.provisionOrgEntitlementsVerifySignature(app, orgEntitlementSignature, orgEntitlementString);

            // also validate that the number of organization users agrees with the limit
            return content.validateOrgEntitlementCounts(app.getItemId(), purchaserAccountId, orgEntitlementString);
        } catch (Exception e1) {
            PortalLogger.debug(STRINGS[5] + e1.getLocalizedMessage());
        }

        return false;
    }

    /**
     * Daily task that applies the organization entitlements of the licensed apps once they have become effective.
     */
    private class EntitlementsTask extends TimerTask {
        @Override
        public void run() {
            // Runs once per scheduled period; failures are logged so that nothing escapes run.
            try {
                PortalLogger.debug(TASK_STRINGS[2]);

                // apply updates only when the portal has properly been initialized and configured
                if (SiteManager.getInstance().isSiteInitialized()) {
                    // Each key of this map is a license key; its value is not used here.
                    Map<String, ?> all = LicensedAppsProperties.getLicensedAppInfos();

                    for (Map.Entry<String, ?> entry : all.entrySet()) {
                        // Each app has its own try, so one failing app is logged and the loop
                        // moves on, except when instanceCount is nonzero.
                        try {
                            String licenseKey = entry.getKey();

                            applyEntitlements(licenseKey);
                        } catch (Throwable e) {
                            PortalLogger.log(Level.SEVERE, GWLogCode.FAILED_TO_APPLY_SCHEDULED_ENTITLEMENTS.params(new Object[] { TASK_STRINGS[3] + entry.getKey() + TASK_STRINGS[1] + e.getLocalizedMessage() }));

                            // With a nonzero instanceCount, the run ends after the first app,
                            // whether or not it failed.
                            if (instanceCount != 0) {
                                return;
                            }
                        }

                        if (instanceCount != 0) {
                            return;
                        }
                    }
                } else {
                    PortalLogger.debug(TASK_STRINGS[0]);
                }
            } catch (Throwable e1) {
                PortalLogger.debug(e1);
            }
        }

        /**
         * Applies the pending entitlements of the given licensed app that have become effective and removes them
         * from the pending list.
         * 
         * @param licenseKey the key of the licensed app
         * @throws Exception exception encountered when trying to apply eligible entitlements
         */
        @SuppressWarnings("unchecked")
        private void applyEntitlements(String licenseKey) throws Exception {
            SystemManager sm = SiteManager.getInstance().getSystemManager();

            EntitlementsInfo entitlementsInfo = sm.getEntitlements(licenseKey);

            if (entitlementsInfo == null) {
                PortalLogger.debug(TASK_STRINGS[5]);
            }

            // This list is edited in place and written back through putEntitlements once applied
            // entries are removed.
            List<com.esri.arcgis.discovery.json.JSONObject> entitlements = entitlementsInfo.getEntitlements();

            if (entitlements == null) {
                PortalLogger.debug(TASK_STRINGS[22]);
            }

            // indices of the entitlements that were applied; they are removed from the pending list afterwards
            List<Integer> processed = new ArrayList<Integer>();

            // Iterates by index so the positions of applied entries can be recorded for removal.
            for (int i = 0; i < entitlements.size(); i++) {
                com.esri.arcgis.discovery.json.JSONObject entitlement = entitlements.get(i);

                // Each pending element wraps the entitlement JSON under one key and its signature
                // under another; only the wrapped JSON carries the effective time.
                com.esri.arcgis.discovery.json.JSONObject entitlementJson = entitlement.getJSONObject(TASK_STRINGS[8]);

                // Only entitlements carrying a particular field are considered; with a nonzero
                // instanceCount every entry is.
                if (entitlementJson.has(TASK_STRINGS[12]) || instanceCount != 0) {
                    // Effective time in epoch milliseconds. For example, with now at 1,000,000, an
                    // entry effective at 1,500,000 is applied because 1,600,000 >= 1,500,000,
                    // while one at 1,700,000 waits for a later run.
                    long effectiveTime = entitlementJson.getLong(TASK_STRINGS[9]);

                    // now check if the entitlements are effective, if not ignore them
                    if (System.currentTimeMillis() + TEN_MINUTES_MILLIS >= effectiveTime || instanceCount != 0) {
                        PortalLogger.debug(TASK_STRINGS[13] + entitlementJson);

                        String entitlementSignature = entitlement.getString(TASK_STRINGS[11]);

                        // Looks up the OAuth app by license key to find the item id that
                        // provisioning works on.
                        AppsInfo appsInfo = SiteManager.getInstance().getSiteSecurityManager().getOAuthAppsManager().queryAppsInfo(licenseKey, null);

                        if (appsInfo == null) {
                            throw new Exception(TASK_STRINGS[4] + licenseKey + TASK_STRINGS[15]);
                        }

                        String itemId = appsInfo.getString(TASK_STRINGS[10]);

                        GWItemProvision newProvision = new GWItemProvision();

                        // The new provision's account and purchaser ids come from the task's
                        // string table, not from the app.
                        newProvision.setAccountId(TASK_STRINGS[24]);
                        newProvision.setPurchaserAccountId(TASK_STRINGS[6]);
                        newProvision.setProvisionedItemId(itemId);

                        GWListingResource purchasedListing = content.getListingByItemId(itemId);

                        // Throws when no account admin exists, which abandons this app for the
                        // run.
                        GWUser accountAdminUser = findAccountAdmin();

                        PortalLogger.debug(TASK_STRINGS[19] + itemId);

                        try {
                            content.provisionPurchase(purchasedListing, accountAdminUser, newProvision);
                        } catch (Exception e2) {
                            // only a failure whose message contains the marker is tolerated
                            if (e2.getLocalizedMessage() == null || !e2.getLocalizedMessage().toLowerCase().contains(TASK_STRINGS[18])) {
                                throw e2;
                            }

                            PortalLogger.debug(TASK_STRINGS[23] + itemId + TASK_STRINGS[20]);

                            // With a nonzero instanceCount, even a tolerated failure is rethrown.
                            if (instanceCount != 0) {
                                throw e2;
                            }
                        }

                        GWRegisteredApp app = content.getRegisteredApp(itemId);

                        PortalLogger.debug(TASK_STRINGS[26] + app.getItemId());

                        // A bad signature throws here. Because putEntitlements runs only after the
                        // loop, an exception anywhere in it writes nothing back, so entries
                        // already applied in this run stay pending and are applied again next run.
                        content.provisionOrgEntitlementsVerifySignature(app, entitlementSignature, entitlementJson.toString());

                        PortalLogger.debug(TASK_STRINGS[14]);

                        GWItemProvision prov = content.getItemProvision(purchasedListing.getItem().getId(), TASK_STRINGS[16]);

                        // Converts between the two JSONObject types by round-tripping through a
                        // string.
                        GWItemOrgEntitlements oe = GWItemOrgEntitlements.fromJson(new JSONObject(entitlementJson.toString()));

                        // provision the organization entitlements
                        prov = content.provisionOrgEntitlements(purchasedListing, oe, prov);

                        if (prov == null) {
                            throw new Exception(TASK_STRINGS[17]);
                        }

                        // Re-reads the provision to confirm that the entitlements were stored.
                        prov = content.getItemProvision(purchasedListing.getItem().getId(), TASK_STRINGS[25]);

                        if (prov == null) {
                            throw new Exception(TASK_STRINGS[7]);
                        }

                        // Logs the effective time in the default Date format.
                        PortalLogger.log(Level.INFO, GWLogCode.ENTITLEMENTS_EFFECTIVE_WERE_SUCCESSFULLY_APPLIED.params(new Object[] { new Date(effectiveTime).toString() }));

                        // mark the entitlement as processed
                        processed.add(i);
                    }
                }

                if (instanceCount != 0) {
                    break;
                }
            }

            // remove from the highest index down so earlier removals don't shift the later indices
            Collections.reverse(processed);

            for (Integer index : processed) {
                // intValue selects remove(int), which removes by position; passing the Integer
                // would call remove(Object) and look for an equal element.
                entitlements.remove(index.intValue());

                // With a nonzero instanceCount, only the highest recorded index is removed.
                if (instanceCount != 0) {
                    break;
                }
            }

            // The store is written only when at least one entitlement was applied.
            if (processed.size() > 0) {
                PortalLogger.debug(TASK_STRINGS[21] + entitlements);

                sm.putEntitlements(licenseKey, entitlements);
            }
        }
    }

    private GWUser findAccountAdmin() {
        // Filters to the account_admin role at LEVEL2 and passes 0 and 1 as the paging arguments;
        // the first user returned is used.
        List<GWUser> members = database.getAccountUsers(STRINGS[16], 0, 1, STRINGS[17], false, null, null, null, null, GWUserRole.account_admin, GWUserLevel.LEVEL2, null, null);

        if (members.size() == 0) {
            // The RuntimeException propagates into applyEntitlements and fails that app.
            throw new RuntimeException(STRINGS[18]);
        }

        return members.get(0);
    }

    public GWDatabase getDatabase() {
        return database;
    }

    public void setDatabase(GWDatabase database) {
        this.database = database;
    }

    public GWContent getContent() {
        return content;
    }

    public void setContent(GWContent content) {
        this.content = content;
    }

    public boolean isEntitlementsSchedulerEnabled() {
        return entitlementsSchedulerEnabled;
    }

    public void setEntitlementsSchedulerEnabled(boolean entitlementsSchedulerEnabled) {
        this.entitlementsSchedulerEnabled = entitlementsSchedulerEnabled;
    }

    /**
     * Asks for a free seat at the desired level and reads the registered count of the other
     * level's feature. It returns true when both are positive. Otherwise only a LEVEL2 user moving
     * to LEVEL1 can pass, and only when LEVEL2 has no free seat. For example, a LEVEL2 user moving
     * to LEVEL1 with LEVEL1 full, LEVEL2 full and 5 registered LEVEL2 users returns whether the
     * LEVEL1 maximum is above 0.
     */
    public boolean canChangeUserLevel(GWUser user, GWUserLevel desiredLevel) {
        if (user == null || desiredLevel == null) {
            return false;
        }

        // -1 means no count was found; it never satisfies the > 0 tests below.
        int registeredCount = -1;
        boolean ok = false;

        LicenseInfo svm = LicenseUtil.getLicenseInfo();

        if (svm != null && desiredLevel != null) {
            switch (desiredLevel) {
                case LEVEL1:
                    ok = svm.canAddUser(LicenseLevel.LEVEL1);

                    LicenseInfo.Feature feature = svm.getFeatureByLevel(LicenseLevel.LEVEL2);

                    if (feature != null) {
                        registeredCount = feature.getCurrentRegisteredUsers();
                    }

                    break;
                case LEVEL2:
                    ok = svm.canAddUser(LicenseLevel.LEVEL2);

                    feature = svm.getFeatureByLevel(LicenseLevel.LEVEL1);

                    if (feature != null) {
                        registeredCount = feature.getCurrentRegisteredUsers();
                    }

                    break;
                default:
                    break;
            }
        }

        try {
            // Shortcut: a seat is free at the desired level and the other level's feature has
            // registered users.
            if (registeredCount > 0 && ok) { // there are existent users and the level can still be added
                return true;
            }

            // Past the shortcut, only users currently at LEVEL2 can be granted a change.
            if (user.getLevel() != GWUserLevel.LEVEL2) {
                return false;
            }

            if (desiredLevel == GWUserLevel.LEVEL1 && svm != null) {
                // If LEVEL2 still has a free seat, the move down to LEVEL1 is refused.
                if (svm.canAddUser(LicenseLevel.LEVEL2)) {
                    return false;
                }

                if (registeredCount > 0) {
                    LicenseInfo.Feature feature = svm.getFeatureByLevel(LicenseLevel.LEVEL1);

                    return feature != null && feature.getMaxRegisteredUsers() > 0;
                }
            }
        } catch (RuntimeException e) {
            throw e;
        }

        return false;
    }

    /**
     * True only when the license lists exactly one feature, that feature is LEVEL1, and it reports
     * itself valid; missing license info gives false.
     */
    public boolean isLicenseLevel1Only() {
        LicenseInfo licenseInfo = LicenseUtil.getLicenseInfo(false);

        if (licenseInfo != null) {
            List<Feature> features = licenseInfo.getFeatures();

            if (features == null || features.size() != 1) {
                return false;
            }

            Feature feature = features.get(0);

            return feature.getLevel() == LicenseLevel.LEVEL1 && feature.isValid();
        }

        return false;
    }

	private static final String constantA = decodeString("");
	private static final String constantB = decodeString("");
	
}
