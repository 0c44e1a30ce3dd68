// Stand-in for the gateway host's content service: listings, registered apps and provisions kept in memory, filled by its creator.
package com.esri.gw.content;

import com.esri.gw.GWLicenseManager;
import com.esri.gw.data.GWItemOrgEntitlements;
import com.esri.gw.data.GWItemProvision;
import com.esri.gw.data.GWListingResource;
import com.esri.gw.data.GWRegisteredApp;
import com.esri.gw.data.GWUser;
import com.esri.gw.data.GWUserRole;
import com.esri.gw.db.GWDatabase;
import com.esri.gw.util.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

public class GWContent {
    public final List<GWListingResource> listings = new CopyOnWriteArrayList<GWListingResource>();
    public final List<GWRegisteredApp> apps = new CopyOnWriteArrayList<GWRegisteredApp>();
    public final List<GWItemProvision> provisions = new CopyOnWriteArrayList<GWItemProvision>();

    private final GWDatabase database;
    private final GWLicenseManager licenseManager;
    private String proxyServerBaseUrl;
    private String proxyServerBaseUrlHttps;

    public GWContent(GWDatabase database, GWLicenseManager licenseManager) {
        this.database = database;
        this.licenseManager = licenseManager;
    }

    public void setProxyServerBaseUrl(String proxyServerBaseUrl) {
        this.proxyServerBaseUrl = proxyServerBaseUrl;
    }

    public void setProxyServerBaseUrlHttps(String proxyServerBaseUrlHttps) {
        this.proxyServerBaseUrlHttps = proxyServerBaseUrlHttps;
    }

    /** Throws unless the signature (Base64, SHA256withRSA) verifies the entitlements with the app's provider key. */
    public void provisionOrgEntitlementsVerifySignature(GWRegisteredApp app, String signature, String entitlementString)
            throws GeneralSecurityException {
        byte[] key = licenseManager.getPublicKeyForEntitlementsSignatureVerification(app.getKeyProvider());
        if (key == null) {
            throw new GeneralSecurityException("No public key for " + app.getKeyProvider());
        }
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(key)));
        verifier.update(entitlementString.getBytes(StandardCharsets.UTF_8));
        if (!verifier.verify(Base64.getDecoder().decode(signature))) {
            throw new SignatureException("Entitlements signature does not verify");
        }
    }

    /** True when the item is provisioned to the account and the account has no more users than the entitlements cover. */
    public boolean validateOrgEntitlementCounts(String itemId, String purchaserAccountId, String entitlementString) {
        int users = database.getAccountUsers(purchaserAccountId, 0, Integer.MAX_VALUE, null, true, null, null, null, null,
                null, null, null, null).size();
        return getItemProvision(itemId, purchaserAccountId) != null
                && users <= GWItemOrgEntitlements.fromJson(new JSONObject(entitlementString)).getMaxUsers();
    }

    public GWListingResource getListingByItemId(String itemId) {
        for (GWListingResource listing : listings) {
            if (listing.getItem().getId().equals(itemId)) {
                return listing;
            }
        }
        return null;
    }

    public GWRegisteredApp getRegisteredApp(String itemId) {
        for (GWRegisteredApp app : apps) {
            if (app.getItemId().equals(itemId)) {
                return app;
            }
        }
        return null;
    }

    public GWItemProvision getItemProvision(String itemId, String accountId) {
        for (GWItemProvision provision : provisions) {
            if (Objects.equals(provision.getProvisionedItemId(), itemId) && Objects.equals(provision.getAccountId(), accountId)) {
                return provision;
            }
        }
        return null;
    }

    /** Records the provision of the listing's item, made by an account admin; an item is provisioned to an account once. */
    public void provisionPurchase(GWListingResource listing, GWUser user, GWItemProvision provision) throws Exception {
        if (user.getRole() != GWUserRole.account_admin) {
            throw new Exception("Only an account admin can provision a purchase");
        }
        if (!listing.getItem().getId().equals(provision.getProvisionedItemId())) {
            throw new Exception("The provision is not for the listing's item");
        }
        if (getItemProvision(provision.getProvisionedItemId(), provision.getAccountId()) != null) {
            throw new Exception("Item already provisioned");
        }
        provisions.add(provision);
    }

    /** Sets the org entitlements on a provision of the listing's item; null when there is no such provision. */
    public GWItemProvision provisionOrgEntitlements(GWListingResource listing, GWItemOrgEntitlements orgEntitlements,
            GWItemProvision provision) {
        if (provision == null || !listing.getItem().getId().equals(provision.getProvisionedItemId())) {
            return null;
        }
        provision.setOrgEntitlements(orgEntitlements);
        return provision;
    }
}
