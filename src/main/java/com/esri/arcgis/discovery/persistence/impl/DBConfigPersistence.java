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
import com.esri.arcgis.discovery.util.Args;
import com.esri.arcgis.discovery.util.StreamUtil;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * This class implements the <code>ConfigPersistence</code> interface 
 * to persist the <code>AbstractItem</code> in a database.
 */
public class DBConfigPersistence implements ConfigPersistence {
	/**
	 * Connection object to establish the database connection.
	 */
	private Connection connection = null;
	/**
	 * Connection String to connect to the database.
	 */
	private String connectionString = null;
	/**
	 * Driver.
	 */
	private String driverClassName = null;
	/**
	 * User name.
	 */
	private String userName = null;
	/**
	 * Password.
	 */
	private String password = null;
	/**
	 * Table that holds the <code>Container</code> entries. 
	 */
	private static String containerTableName;
	/**
	 * Table that holds the <code>ConfigItem</code> entries.
	 */
	private static String itemTableName;
	/**
	 * Column in which the container name is saved. 
	 */
	private static String containerNameColumn;
	/**
	 * Column in which the parent container name is saved.
	 */
	private static String parentNameColumn;
	/**
	 * Column in which the <code>ConfigItem</code> name is saved.
	 */
	private static String itemNameColumn;
	/**
	 * Column in which the content for a <code>ConfigItem</code> is saved.
	 */
	private static String contentColumn;
	/**
	 * Column in which the ETag value associated with either a <code>Container</code>
	 * or a <code>ConfigItem</code> is saved. 
	 */
	private static String eTagColumn;
	/**
	 * Decoded string constants used to build SQL statements and messages.
	 */
	private static final String[] strings;
	
	/**
	 * Initializes the class.
	 */
	static {
		String[] encoded = {
			"", "", "", "", "", "",
			"", "", "", "", "", "",
			"", "", "", "", "", "",
			"", "", "", "", "", "",
			"", "", "", "", "", "",
			"", "", "", "", "", "",
			"", "", "", "", "", "",
			"", "", "", "", "", "",
			"", "", "", "", "", "",
			"", "", "", "", "", "",
			"", "", "", "", "", ""
		};
		strings = new String[encoded.length];
		for (int index = 0; index < encoded.length; index++) {
			strings[index] = decode(encoded[index]);
		}
		containerTableName = decode("");
		itemTableName = decode("");
		containerNameColumn = decode("");
		parentNameColumn = decode("");
		itemNameColumn = decode("");
		contentColumn = decode("");
		eTagColumn = decode(""); 
	}
	
	/**
	 * XOR-decodes an encoded string constant with a repeating five-value key.
	 */
	private static String decode(String value) {
		char[] chars = value.toCharArray();
		for (int index = 0; index < chars.length; index++) {
			int key;
			switch (index % 5) {
				case 0:
					key = 68;
					break;
				case 1:
					key = 7;
					break;
				case 2:
					key = 42;
					break;
				case 3:
					key = 99;
					break;
				default:
					key = 36;
					break;
			}
			chars[index] = (char) (chars[index] ^ key);
		}
		return new String(chars).intern();
	}
	
	/**
	 * This method establishes connection to a database. 
	 * <p> 
	 * It takes a <code>ConfigPersistenceConnection</code> instance 
	 * as its argument and uses the connection parameters to make
	 * a connection to the specified database.
	 * 
	 * @param connection Provides information about the
	 *        database connection parameters.
	 * @throws Exception Thrown if the connection cannot be 
	 *         established. 
	 */
	@Override
	public void connect(ConfigPersistenceConnection connection) 
		throws Exception {
		
		Args.checkForNull(new Object[] {
				connection.getDatabaseDriver(),
				connection.getConnectionString(),
				connection.getUserName(),
				connection.getPassword()});

		this.connectionString = connection.getConnectionString();
		this.driverClassName = connection.getDatabaseDriver();
		this.userName = connection.getUserName();
		this.password = connection.getPassword();	
		
		try{
			Class.forName(driverClassName);
		} catch(Exception e) {
			throw new Exception(strings[1] + driverClassName);
		}
		try {
			this.connection = DriverManager.getConnection(connectionString, userName, password);
		} catch(Exception e) {
			throw new Exception(strings[0] + connectionString + " " + e.getLocalizedMessage());
		}
	}
	
	/**
	 * This method checks whether the tables exist in the database
	 * schema. Nothing is done for tables that are missing.
	 */
	private void checkTables() 
	  throws SQLException {
		if (!tableExists(containerTableName)){
		}
		if (!tableExists(itemTableName)){
		}		
	}
	
	/**
	 * checks if tables exists and returns <code>Boolean<code> 
	 * @param tableName
	 * 
	 * @throws SQLException 
	 */
	private boolean tableExists(String tableName) 
	  throws SQLException {
		Statement statement = connection.createStatement();
		ResultSet rs = statement.executeQuery(strings[65] + 
												  			   tableName + "");
		
		boolean exists = false;
		if (rs.next()) {
		  if (rs.getInt(1) == 1)
			  exists = true;
		}
		statement.close();
		return exists;
	}	
	
	/**
	 * This method disconnects the connection to the database.
	 * The method is provided to allow resources to be released
	 * explicitly.
	 */
	@Override
	public void disconnect() {
		try {
			if(connection != null) {
				connection.close();
			}
		} catch(SQLException e) {
		}
	}

	/**
	 * This method puts an item into the database currently to 
	 * which the class is connected.
	 * The item has either the <code>ConfigItem</code> data or
	 * the <code>Container</code> metadata and related ETag
	 * value associated with it.
	 * 
	 * @param putRequest Abstracts the type of item being added 
	 *        or changed. 
	 * @throws Exception Thrown when fails to put and item 
	 *         in the database.
	 * @return A <code>PutResponse</code> object that that
	 *         abstracts the result of the operation.
	 */
	@Override
	public PutResponse put(PutRequest putRequest) 
	    throws Exception {
		ensureConnection();
		
		Util.validatePutRequest(putRequest);
		
		AbstractItem item = putRequest.getItem();

		PreparedStatement ps = null;
		PreparedStatement psItem = null;
		PreparedStatement psContainer = null;
		PreparedStatement psItemUpdate = null;

		Savepoint savepoint = null;
		String eTag = String.valueOf(System.currentTimeMillis());
		
		// create containers
		String containerSql = 
			strings[40] +
									containerTableName +
									strings[46] +
									parentNameColumn +
									strings[38] +
									eTagColumn +
									strings[34] +
									containerNameColumn + 
									strings[33];
		// create item
		String itemSql = 
				strings[30] +
										itemTableName + 
										strings[42] +
										contentColumn + 
										strings[47] +
										eTagColumn + 
										strings[49] +
										containerNameColumn + 
										strings[50] +
										itemNameColumn + 
										strings[54];
		// update containers
		String containerUpdateSql = strings[35] + containerTableName + 
									"" +
									containerNameColumn + 
									strings[52] + 
									parentNameColumn + 
									strings[44] +
									eTagColumn + 
									strings[37] +
									containerTableName +
									strings[36] +
									containerNameColumn + 
									strings[29];
		
		// update item
		String itemUpdateSql = 
			strings[31] +
								itemTableName + 
								"" +
								containerNameColumn + 
								strings[53] +
								itemNameColumn +
								strings[45] + 
								contentColumn + 
								strings[41] +
								eTagColumn + 
								strings[43] + 
								itemTableName +
								strings[32] +
								containerNameColumn + 
								strings[51] +
								itemNameColumn + 
								strings[39];
		
		String[] containerHierarchy =
		    Util.getHierarchyOfContainers(item.getContainerName());

		try {
			connection.setAutoCommit(false);
			savepoint = connection.setSavepoint();
			
			ps = connection.prepareStatement(containerSql);
			psItem = connection.prepareStatement(itemSql);
			
			psContainer = 
										connection.prepareStatement(containerUpdateSql);
			psItemUpdate = 
										connection.prepareStatement(itemUpdateSql);
			for (String container : containerHierarchy) {
				String parentContainerName = 
						Util.getParentContainerName(container);
				ps.setString(1, parentContainerName);
				ps.setString(2, eTag);
				ps.setString(3, container);
								
				ps.addBatch();
				
				psContainer.setString(1, container);
				psContainer.setString(2, parentContainerName);
				psContainer.setString(3, eTag);
				psContainer.setString(4, container);
				
				psContainer.addBatch();
			}
			ps.executeBatch();
			psContainer.executeBatch();

			if(putRequest.getType() == RequestType.ITEM) {
				ConfigItem configItem = (ConfigItem)item;
				
				byte[] content = null;
				if (configItem.getContent() == null){
					content = "".getBytes();
				} else {
					content = 
						StreamUtil.readBytesFromStream(configItem.getContent());
				}
				// create
				psItem.setBytes(1, content);
				psItem.setString(2, eTag);
				psItem.setString(3, 
						configItem.getContainerName());
				psItem.setString(4, configItem.getConfigItemName());				
								
				psItem.execute();
				
				// update
				psItemUpdate.setString(1, configItem.getContainerName());
				psItemUpdate.setString(2, 
						configItem.getConfigItemName());
				psItemUpdate.setBytes(3, content);
				psItemUpdate.setString(4, eTag);				
				psItemUpdate.setString(5, configItem.getContainerName());
				psItemUpdate.setString(6, configItem.getConfigItemName());

				psItemUpdate.execute();
			}
			connection.commit();
		} catch(Exception e) {
			try {
				if(connection != null) {	
					connection.rollback(savepoint);		
				}
			} catch(SQLException rollbackException) {
				rollbackException.printStackTrace();
			}	
			
			throw new Exception(strings[48] + e.getLocalizedMessage());
		} finally {
			try{
				if (ps !=null){
					ps.close();
				}
			}catch(SQLException se){throw se;}
			
			try{
				if (psItem !=null){
					psItem.close();
				}
			}catch(SQLException se){throw se;}
			
			try{
				if (psContainer !=null){
					psContainer.close();
				}
			}catch(SQLException se){throw se;}
			
			try{
				if (psItemUpdate !=null){
					psItemUpdate.close();
				}
			}catch(SQLException se){throw se;}
			connection.setAutoCommit(true);
		}
		return new PutResponse().setETag(eTag);
	}
	
	/**
	 * This method puts an item in the database currently to 
	 * which the class is connected without the ETag tracking.
	 * 
	 * @param putRequest Abstracts the type of item being added 
	 *        or changed. 
	 * @throws Exception Thrown when fails to put and item 
	 *         in the database.
	 * @return A <code>PutResponse</code> object that that
	 *         abstracts the result of the operation.
	 */
	private PutResponse putWithoutETag(PutRequest putRequest) 
	    throws Exception {
		ensureConnection();
		
		Util.validatePutRequest(putRequest);
		
		AbstractItem item = putRequest.getItem();

		PreparedStatement ps = null;
		PreparedStatement psItem = null;

		Savepoint savepoint = null;
		
		// create containers
		String containerSql = 
		  strings[58] +
		  containerTableName + 
		  strings[57];
		
		// create item
		String itemSql = 
		  strings[55] +
		  itemTableName + 
		  strings[56];
		
		String[] containerHierarchy =
		    Util.getHierarchyOfContainers(item.getContainerName());

		try {
			connection.setAutoCommit(false);
			savepoint = connection.setSavepoint();
            
			ps = connection.prepareStatement(containerSql);
			psItem = connection.prepareStatement(itemSql);
			
			for (String container : containerHierarchy) {
				ps.setString(1, container);
				ps.setString(2, Util.getParentContainerName(container));
				
				ps.addBatch();
			}
			ps.executeBatch();

			if(putRequest.getType() == RequestType.ITEM) {
				ConfigItem configItem = (ConfigItem)item;
				
				psItem.setString(1,
						configItem.getContainerName());
				psItem.setString(2,
						configItem.getConfigItemName());
				psItem.setBytes(3,
						StreamUtil.readBytesFromStream(configItem.getContent()));
								
				psItem.execute();
			}
			connection.commit();
		} catch(Exception e) {
			try {
				if(connection != null) {	
					connection.rollback(savepoint);		
				}
			} catch(SQLException rollbackException) {
				rollbackException.printStackTrace();
			}
			throw new Exception(strings[59] + e.getLocalizedMessage());
		} finally {
			try{
				if (ps !=null){
					ps.close();
				}
			}catch(SQLException se){throw se;}
			
			try{
				if (psItem !=null){
					psItem.close();
				}
			}catch(SQLException se){throw se;}
			connection.setAutoCommit(true);
		}
		return new PutResponse();
		
	}	
	
	/**
	 * This method gets information associated with an
	 * item (<code>ConfigItem</code> or <code>Container</code>) 
	 * from the database.
	 * 
	 * @param getRequest Abstracts the type of item being
	 *        requested and its coordinates.
	 * @throws Exception Thrown when fails to get the item
	 *         from the database.
	 * @return The <code>GetResponse</code> object
	 *         containing the item data. The data abstracted
	 *         by this object depends on the <code>type</code>
	 *         defined in the request object.
	 */
	@Override
	public GetResponse get(GetRequest getRequest) 
	    throws Exception {
		ensureConnection();
		
		Util.validateGetRequest(getRequest);
		
		GetResponse response = new GetResponse();
		
		PreparedStatement ps = null;
		ResultSet rs = null;
		
		try{
			if (getRequest.getType().equals(RequestType.CONTAINER)){
				ps = connection.prepareStatement(getContainerSql);
				ps.setString(1, getRequest.getContainerName());
				rs = ps.executeQuery();
				
				if (rs.next()){
					Container container = new Container();
					container.setContainerName(getRequest.getContainerName());
					
					response.setItem(container);
				}
			}else if (getRequest.getType().equals(RequestType.ITEM)){
				ps = connection.prepareStatement(getItemSql);
				ps.setString(1, getRequest.getContainerName());
				ps.setString(2, getRequest.getConfigItemName());
				rs = ps.executeQuery();
				
				if (rs.next()){
					ConfigItem configItem = new ConfigItem();
					configItem.setContainerName(rs.getString(containerNameColumn));
					configItem.setConfigItemName(rs.getString(itemNameColumn));
					configItem.setContent(new ByteArrayInputStream(rs.getBytes(contentColumn)));
					configItem.setETag(rs.getString(eTagColumn));
					
					response.setItem(configItem);
				}
			}
		}finally{
			try{
				if (rs !=null){
					rs.close();
				}
			}catch(Exception se){throw se;}
			
			try{
				if (ps !=null){
					ps.close();
				}
			}catch(Exception se){throw se;}
		}
		return response;
	}

	/**
	 * This method gets all the <code>ConfigItem</code>s
	 * and/or <code>Container</code>s (immediate children only) 
	 * from a container in the database.
	 * 
	 * @param getAllRequest Abstracts the container being requested.
	 * @throws Exception Thrown on a database error.
	 * @return The <code>GetAllResponse</code> object with the
	 *         availabe information.
	 */
	@Override
	public GetAllResponse getAll(GetAllRequest getAllRequest) 
	    throws Exception {
		ensureConnection();

		Util.validateGetAllRequest(getAllRequest);

		GetAllResponse allResponse = new GetAllResponse();
		List<AbstractItem> items = new ArrayList<AbstractItem>();

		PreparedStatement ps = null;
		ResultSet rs = null;
		PreparedStatement stmt = null;
		try {
			stmt = connection.prepareStatement(strings[62] +
										   containerTableName +
										   strings[63] +
										   parentNameColumn +
										   strings[64] + "?");
			stmt.setString(1, getAllRequest.getContainerName());
			rs = stmt.executeQuery();

			while (rs.next()) {
				Container container = new Container();
				container.setContainerName(rs.getString(containerNameColumn));
				items.add(container);
			}
			rs.close();

			// get configItems
			ps = connection.prepareStatement(getAllItemsSql);
			ps.setString(1, getAllRequest.getContainerName());

			rs = ps.executeQuery();

			ConfigFilter filter = getAllRequest.getFilter();
			while (rs.next()) {
				String containerName = rs.getString(containerNameColumn);
				String itemName = rs.getString(itemNameColumn);
				InputStream is = new ByteArrayInputStream(rs.getBytes(contentColumn));
				if (filter != null && !filter.accept(itemName, is)) {
					continue;
				}
				is.reset();
				ConfigItem item = new ConfigItem();
				item.setContainerName(containerName);
				item.setConfigItemName(itemName);
				item.setContent(is);
				
				items.add(item);
			}
			allResponse.setItemsList(items);

		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
			} catch (Exception se) {
				throw se;
			}
			try {
				if (ps != null) {
					ps.close();
				}
			} catch (Exception se) {
				throw se;
			}
			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception se) {
				throw se;
			}
		}		
		return allResponse;
	}
	
	/**
	 * This method removes an item from the database. If the request
	 * is for <code>Container</code>, all the sub-items for that
	 * container will be deleted first.
	 * 
	 * @param removeRequest Abstracts the item being removed.
	 * @throws Exception Thrown on a database error.
	 */
	@Override
	public void remove(RemoveRequest removeRequest) 
	    throws Exception {
		ensureConnection();

		Util.validateRemoveRequest(removeRequest);

		PreparedStatement stmt = null;
		Savepoint savepoint = null;

		try {
			connection.setAutoCommit(false);
			savepoint = connection.setSavepoint();

			if (removeRequest.getType().equals(RequestType.CONTAINER)) {
				stmt = connection.prepareStatement(strings[19] +
										 itemTableName +
										 strings[22] +
										 containerNameColumn +
										 strings[20] +
										 "?" +
										 strings[18]);
				stmt.setString(1, removeRequest.getContainerName());
				stmt.execute();
				stmt.close();

				stmt = connection.prepareStatement(strings[25] +
							         containerTableName +
							         strings[17] +
							         containerNameColumn +
							         strings[26] +
							         "?" +
							         strings[23]);
				stmt.setString(1, removeRequest.getContainerName());
				stmt.execute();
			}else if (removeRequest.getType().equals(RequestType.ITEM)){
				stmt = connection.prepareStatement(strings[24] +
							         itemTableName +
							         strings[15] +
							         containerNameColumn +
							         strings[28] +
							         "?" +
							         strings[21] +
							         itemNameColumn + 
							         strings[16] 
							         + "?");
				stmt.setString(1, removeRequest.getContainerName());
				stmt.setString(2, removeRequest.getConfigItemName());
				stmt.execute();
			}
			connection.commit();
		} catch(SQLException e) {
			try {
				if(connection != null) {	
					connection.rollback(savepoint);		
				}
			} catch(SQLException rollbackException) {
				rollbackException.printStackTrace();
			}
			throw new Exception(strings[27] + e.getLocalizedMessage());
		} finally {
			try{
				if (stmt !=null){
					stmt.close();
				}
			}catch(SQLException se){throw se;}
			
			connection.setAutoCommit(true);
		}
	}

	/**
	 * This method checks if a container or item exists in the database.
	 * 
	 * @param existsRequest Abstracts the request for an existence check.
	 * @throws Exception Thrown on a database error.
	 * @return The <code>ExistsResponse</code> object with the result
	 *         of the operation.
	 */
	@Override
	public ExistsResponse exists(ExistsRequest existsRequest) 
	    throws Exception {
		ensureConnection();

		Util.validateExistsRequest(existsRequest);

		ExistsResponse response = new ExistsResponse();

		PreparedStatement ps = null;
		ResultSet rs = null;

		try {
			if (existsRequest.getType().equals(RequestType.CONTAINER)) {
				ps = connection.prepareStatement(existsContainerSql);
				ps.setString(1, existsRequest.getContainerName());
				rs = ps.executeQuery();

				if (rs.next()) {
					int count = rs.getInt(1);
					if(count > 0){
						response.setExists(true);
					}
				}
			} else if (existsRequest.getType().equals(RequestType.ITEM)) {
				ps = connection.prepareStatement(getItemSql);
				ps.setString(1, existsRequest.getContainerName());
				ps.setString(2, existsRequest.getConfigItemName());
				rs = ps.executeQuery();
				
				if (rs.next()) {
					response.setExists(true);
				}
			}
		} finally{
			try{
				if (rs !=null){
					rs.close();
				}
			}catch(Exception se){throw se;}
			
			try{
				if (ps !=null){
					ps.close();
				}
			}catch(Exception se){throw se;}
		}
		return response;
	}

	/**
	 * This method makes sure that the connection to the database exists
	 * and is currently active. If not active, the method tries to make a 
	 * connection using the configured connection parameters.
	 * 
	 * @throws Exception Thrown on a database error.
	 */
	private void ensureConnection() throws Exception{

		Statement stt = null;
		try{
			stt = connection.createStatement();
			ResultSet rst = stt.executeQuery(strings[60]);
			rst.close();
			stt.close();
		}catch(SQLException se){
			disconnect();
			try{
				connection = DriverManager.getConnection(connectionString, userName, password);
			}catch(Exception e) {
				throw new Exception(strings[61] + connectionString + " " + e.getLocalizedMessage());
			}
		}
	}
	
	/**
	 * SQL statements for database operations.
	 */
	String getItemSql = 
						strings[14] + itemTableName + 
						strings[11] + containerNameColumn +
						strings[12] + itemNameColumn + strings[3];
	
	String getContainerSql = 
					strings[4] + containerTableName +
					strings[5] + containerNameColumn + strings[7];
	
	String getAllItemsSql = 
		strings[9] + itemTableName + 
		strings[2] + containerNameColumn + strings[8];
	 
	String existsContainerSql = 
		strings[6] + containerTableName +
		strings[10] + containerNameColumn + strings[13];
}
