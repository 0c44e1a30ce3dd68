package com.esri.arcgis.portal.admin.core.federation;

import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.portal.admin.core.AccessInfo;
import com.esri.arcgis.portal.admin.core.client.ServerClient;
import com.esri.arcgis.portal.admin.core.site.SiteRecords;

import java.util.ArrayList;
import java.util.List;

/**
 * The servers federated with the portal, one record each under {@value #SERVERS}.
 */
public class ServerFederationManager {
    private static final String SERVERS = "federation/servers";

    private final ServerClient serverClient = new ServerClient();

    public Server[] getRegisteredServers() {
        List<Server> servers = new ArrayList<Server>();
        for (JSONObject record : SiteRecords.readAll(SERVERS)) {
            servers.add(Server.fromJSON(record));
        }
        return servers.toArray(new Server[0]);
    }

    /**
     * @return the server, or null if none has the id
     */
    public Server getServer(String id) {
        JSONObject record = SiteRecords.read(serverKey(id));
        return record == null ? null : Server.fromJSON(record);
    }

    /**
     * Federates a server: signs in to its administration with the account, makes it a federated server
     * and registers it.
     */
    public Server federateServer(String url, String adminUrl, String username, String password) throws Exception {
        AccessInfo accessInfo = serverClient.generateToken(adminUrl, username, password);
        serverClient.changeServerRole(ServerRole.FEDERATED_SERVER, null, adminUrl, accessInfo);
        Server server = new Server(SiteRecords.newId(), url, adminUrl, false, ServerRole.FEDERATED_SERVER, null);
        SiteRecords.write(serverKey(server.getId()), server.toJSON());
        return server;
    }

    /**
     * Checks that the server answers at its URL.
     *
     * @return the server's id, its <code>status</code> (<code>success</code> or <code>failure</code>) and,
     *         on failure, the <code>messages</code> that tell why
     */
    public JSONObject validateServer(Server server) {
        JSONObject result = new JSONObject().put("serverId", server.getId());
        try {
            serverClient.getServerRestInfo(server.getUrl());
            return result.put("status", "success");
        } catch (Exception e) {
            return result.put("status", "failure").put("messages", new JSONArray().put(e.toString()));
        }
    }

    /**
     * @return the validation of each server, under <code>servers</code>
     */
    public JSONObject validateAllServers() {
        JSONArray results = new JSONArray();
        for (Server server : getRegisteredServers()) {
            results.put(validateServer(server));
        }
        return new JSONObject().put("servers", results);
    }

    /**
     * Changes what of the server is given; a null value leaves that setting as it is.
     *
     * @throws IllegalArgumentException if the role is unknown
     */
    public void updateFederatedServer(Server server, String isHosted, String serverRole, String serverFunction) {
        if (isHosted != null) {
            server.setHosted(Boolean.parseBoolean(isHosted));
        }
        if (serverRole != null) {
            server.setServerRole(ServerRole.valueOf(serverRole));
        }
        if (serverFunction != null) {
            server.setServerFunction(serverFunction);
        }
        SiteRecords.write(serverKey(server.getId()), server.toJSON());
    }

    public void unfederateServer(Server server) {
        SiteRecords.delete(serverKey(server.getId()));
    }

    private static String serverKey(String id) {
        return SERVERS + "/" + id + ".json";
    }
}
