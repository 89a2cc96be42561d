/*
 * Holds the connection settings for one database and hands out transactions and DAO objects bound
 * to it. The settings are either a JDBC driver with URL and credentials or a DataSource.
 * Construction stores these settings and checks any custom DAO class map. It then detects the
 * database product through a first connection and creates the named sequence table if it is
 * missing. The create*DAO methods return the mapped custom DAO when the bean class name has an
 * entry, and otherwise a standard implementation. The findSys* methods read catalogue metadata and
 * report errors through a listener and an optional throw flag instead of checked exceptions.
 */
package jp.co.alnevik.powerql;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Date;
import java.sql.Driver;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.sql.DataSource;

import jp.co.alnevik.powerql.dao.POQLAutoJoinDAO;
import jp.co.alnevik.powerql.dao.POQLDAO;
import jp.co.alnevik.powerql.dao.POQLDynaViewDAO;
import jp.co.alnevik.powerql.dao.POQLRawSqlDAO;
import jp.co.alnevik.powerql.dao.POQLStandardDAO;
import jp.co.alnevik.powerql.dao.POQLStandardDynaViewDAO;
import jp.co.alnevik.powerql.dao.POQLStandardRawSqlDAO;
import jp.co.alnevik.powerql.dao.POQLStandardViewDAO;
import jp.co.alnevik.powerql.dao.POQLStanderdAutoJoinDAO;
import jp.co.alnevik.powerql.dao.POQLViewDAO;
import jp.co.alnevik.powerql.exceptions.POQLException;
import jp.co.alnevik.powerql.exceptions.POQLExceptionListener;
import jp.co.alnevik.powerql.vendor.DBDependQLStatement;
import jp.co.alnevik.powerql.vendor.DBDependQLStatementFactory;

/**
 * getPowerQLTransaction opens a fresh connection on every call, so the vendor check, the table
 * checks and each metadata query each use their own connection.
 */
public class POQLManager implements IPOQLManagerIF {
  private String driverName = "";
  private String url = "";
  private String user = "";
  private String password = "";
  /**
   * Set only by the driver-name initializer and null for DataSource managers;
   * getPowerQLTransaction tests ds first, so this is read only when ds is null.
   */
  private Driver driver;
  /**
   * Holds one of the VENDOR_ constants. parseVendar assigns it by index into its product-name
   * array, so the values 1 to 5 must stay in the same order as that array.
   */
  private int vendorType;
  private boolean autoCreateTable = false;
  /**
   * Name of the table used for sequences; null means no sequence table is checked or created at
   * startup.
   */
  private String sequenceTable;
  private DataSource ds;
  public static int VENDOR_UNKNOWN = 0;
  public static int VENDOR_ORACLE = 1;
  public static int VENDOR_MYSQL = 2;
  public static final int VENDOR_DB2 = 3;
  public static final int VENDOR_POSTGRESQL = 4;
  public static final int VENDOR_HSQL = 5;
  /**
   * Maps a bean class name to a DAO class name, both as Strings; null means there are no custom
   * DAOs and every factory method returns a standard DAO.
   */
  private Map customDAO;
  private POQLExceptionListener exceptionListener;
  /**
   * Defaults to false, so by default onException only notifies the listener and the findSys*
   * methods return empty arrays.
   */
  private boolean throwException;
  /**
   * Keyed by upper-cased database type names; findSysColumnBySchemaTable looks up TYPE_NAME here,
   * and a name that is not listed gives a null Java type.
   */
  private static final Hashtable db2javaTypeMap = new Hashtable();

  static {
    // Each row pairs a database type name with the Java class used for it. BOOLEAN maps to
    // primitive boolean but BIT to the Boolean wrapper, and REAL and FLOAT both map to double.
    Object[][] db2javaMap = {
        {"INTEGER", int.class},
        {"INT", int.class},
        {"DOUBLE", double.class},
        {"DOUBLE PRECISION", double.class},
        {"FLOAT", double.class},

        {"VARCHAR", String.class},
        {"VARCHAR_IGNORECASE", String.class},
        {"CHAR", String.class},
        {"CHARACTER", String.class},
        {"LONGVARCHAR", String.class},
        {"TEXT", String.class},

        {"DATE", Date.class},
        {"TIME", Time.class},
        {"TIMESTAMP", Timestamp.class},
        {"DATETIME", Timestamp.class},

        {"DECIMAL", BigDecimal.class},
        {"NUMERIC", BigDecimal.class},

        {"BOOLEAN", boolean.class},
        {"BIT", Boolean.class},

        {"TINYINT", byte.class},
        {"SMALLINT", short.class},
        {"BIGINT", long.class},
        {"REAL", double.class},

        {"BINARY", byte[].class},
        {"LONGVARBINARY", byte[].class},

        {"OTHER", Object.class},
        {"OBJECT", Object.class},
    };
    // Copies the pairs in order, so a repeated type name would keep the later class.
    for (int i = 0; i < db2javaMap.length; i++) {
      db2javaTypeMap.put(db2javaMap[i][0], db2javaMap[i][1]);
    }
  }

  /**
   * Passes no sequence table and no custom DAO map, so startup only loads the driver and detects
   * the vendor.
   */
  public POQLManager(String driver_name, String url, String user,
      String password) throws POQLException {
    initialize(driver_name, url, user, password, null, null);
  }

  public POQLManager(String driver_name, String url, String user,
      String password, String sequence_table) throws POQLException {
    initialize(driver_name, url, user, password, sequence_table, null);
  }

  /**
   * @param driver_name
   * @param url
   * @param user
   * @param password
   * @param sequence_table
   * @param custom_dao
   *          : key:bean val:DAOImpl
   * @throws POQLException
   */
  public POQLManager(String driver_name, String url, String user,
      String password, String sequence_table, Map custom_dao)
      throws POQLException {
    initialize(driver_name, url, user, password, sequence_table, custom_dao);
  }

  /**
   * @param ds :
   *          DataSource
   */
  public POQLManager(DataSource ds) throws POQLException {
    // Same startup as the driver-based constructors, but every connection comes from the
    // DataSource.
    initialize(ds, null, null);
  }

  /**
   * @param ds :
   *          DataSource
   * @param sequence_table
   * @throws POQLException
   */
  public POQLManager(DataSource ds, String sequence_table) throws POQLException {
    initialize(ds, sequence_table, null);
  }

  /**
   * @param ds
   * @param sequence_table
   * @param custom_dao
   * @throws POQLException
   */
  public POQLManager(DataSource ds, String sequence_table, Map custom_dao)
      throws POQLException {
    initialize(ds, sequence_table, custom_dao);
  }

  private void initialize(DataSource ds, String sequence_table, Map custom_dao)
      throws POQLException {
    this.ds = ds;
    this.sequenceTable = sequence_table;
    this.customDAO = custom_dao;
    // parseVendar connects through getPowerQLTransaction, which needs ds to be set above. Here the
    // vendor is detected before custom DAOs are validated, the reverse of the order in the
    // driver-based initializer.
    parseVendar();
    Log.println("[POQLManager#initialize() start --->"); //$NON-NLS-1$  
    try {
      validateCustomDAO(custom_dao);
    } catch (ClassNotFoundException e) {
      // A bean or DAO class that cannot be loaded is wrapped as POQLException; a DAO class of the
      // wrong kind escapes as IllegalArgumentException instead.
      throw new POQLException(e);
    }
    createSeqTableSafe();
  }

  private void parseVendar() throws POQLException {
    POQLTransaction bt = this.getPowerQLTransaction();
    Connection con = null;
    vendorType = VENDOR_UNKNOWN;
    String db_name = "";
    try {
      con = bt.getConnection();
      db_name = con.getMetaData().getDatabaseProductName();
      String[] product_names = {"", "Oracle", "MySQL", "DB2", "PostgreSQL",  //$NON-NLS-1$  //$NON-NLS-2$  //$NON-NLS-3$  //$NON-NLS-4$  //$NON-NLS-5$  
          "HSQL Database Engine"}; //$NON-NLS-1$  
      // Matches the product name by prefix, starting at index 1 so the empty entry 0 is skipped.
      // For example, any name starting with "PostgreSQL" stops at index 4 and sets
      // VENDOR_POSTGRESQL.
      for (int i = 1; i < product_names.length; i++) {
        if (db_name.startsWith(product_names[i])) {
          vendorType = i;
          break;
        }
      }
      // An unrecognised product leaves VENDOR_UNKNOWN and is rejected, so a manager can only be
      // built for the five listed databases.
      if (vendorType == VENDOR_UNKNOWN) {
        throw new POQLException(
            "can't recoganize database product name:" + db_name); //$NON-NLS-1$  
      }
      Log.println("vender:" + db_name); //$NON-NLS-1$  
    } catch (SQLException e) {
      throw new POQLException(e);
    } finally {
      // The connection is closed here whichever way the check ends; a failure to close is only
      // printed.
      if (con != null) {
        try {
          con.close();
        } catch (SQLException e) {
          e.printStackTrace();
        }
      }
    }
  }

  private void initialize(String driver_name, String url, String user,
      String password, String sequence_table, Map custom_dao)
      throws POQLException {
    this.driverName = driver_name;
    this.url = url;
    this.user = user;
    this.password = password;
    this.sequenceTable = sequence_table;
    this.customDAO = custom_dao;
    try {
      // The driver instance is kept and called directly by getPowerQLTransaction; no DriverManager
      // lookup is used.
      driver = (Driver) Class.forName(driver_name).newInstance();
      validateCustomDAO(custom_dao);
    } catch (InstantiationException e) {
      throw new POQLException(e);
    } catch (IllegalAccessException e) {
      throw new POQLException(e);
    } catch (ClassNotFoundException e) {
      throw new POQLException(e);
    }
    // Runs after driver is set, because parseVendar connects through it.
    parseVendar();
    createSeqTableSafe();
  }

  private void createSeqTableSafe() throws POQLException {
    // With no sequence table configured, nothing is checked or created.
    if (this.sequenceTable == null) {
      return;
    }
    // The table is created only when isExistTable reports it missing, so restarting against the
    // same database leaves an existing table and its counters untouched.
    if (isExistTable(this.sequenceTable)) {
      Log.println("[POQLManager#initialize() end <---"); //$NON-NLS-1$  
      return;
    } else {
      Log.println("[POQLManager#initialize() creating SequenceTable"); //$NON-NLS-1$  
      createSequenceTable();
      Log.println("[POQLManager#initialize() end <---"); //$NON-NLS-1$  
    }
  }

  private void validateCustomDAO(Map custom_dao) throws ClassNotFoundException {
    if (custom_dao == null) {
      return;
    }
    Iterator it = custom_dao.keySet().iterator();
    while (it.hasNext()) {
      // Keys and values are cast to String, so a map holding Class objects fails here with
      // ClassCastException.
      String bean = (String) it.next();
      String dao = (String) custom_dao.get(bean);
      // Loading the bean class only proves that it exists; the result is not used.
      Class.forName(bean);
      Class dao_class = Class.forName(dao);
      // A DAO class passes if it implements any of the three interfaces; for example, a class
      // implementing only POQLViewDAO is accepted.
      if (!(POQLDAO.class.isAssignableFrom(dao_class)
          || POQLDynaViewDAO.class.isAssignableFrom(dao_class)
          || POQLViewDAO.class.isAssignableFrom(dao_class))) {
        throw new IllegalArgumentException("CustomDAO:" //$NON-NLS-1$  
            + dao_class
            + " is not implement POQLDAO or POQLDynaViewDAO or POQLViewDAO"); //$NON-NLS-1$  
      }
    }
  }

  private void createSequenceTable() throws POQLException {
    POQLTransaction bt = this.getPowerQLTransaction();
    ColumnProperty[] cp = new ColumnProperty[2];

    // tableName is the primary key: a non-null String of size 100 that defaults to the empty
    // string.
    cp[0] = new ColumnProperty();
    cp[0].setName("tableName"); //$NON-NLS-1$  
    cp[0].setNullable(false);
    cp[0].setType(String.class);
    cp[0].setDefaultValue(""); //$NON-NLS-1$  
    cp[0].setPrimaryKey(true);
    cp[0].setSize(100);

    // sequence holds the counter as a non-null Integer with default 1; no size is set for it.
    cp[1] = new ColumnProperty();
    cp[1].setName("sequence"); //$NON-NLS-1$  
    cp[1].setNullable(false);
    cp[1].setType(Integer.class);
    cp[1].setDefaultValue(new Integer(1));
    cp[1].setPrimaryKey(false);
    try {
      // createSeqTableSafe runs after parseVendar in both initializers, so vendorType is already
      // set when the factory receives this manager.
      DBDependQLStatement dqs = DBDependQLStatementFactory.create(
          bt.getConnection(), bt.mgr);
      Log.println("[POQLManager#createSequenceTable() creating SequenceTable"); //$NON-NLS-1$  
      dqs.createTable(this.sequenceTable, cp);
    } catch (SQLException e) {
      e.printStackTrace();
      throw new POQLException("cannot create table:" + this.sequenceTable, e); //$NON-NLS-1$  
    } finally {
      // The transaction is closed even when creation fails.
      bt.close();
    }
    Log.println("[POQLManager#createSequenceTable() create SequenceTable ok"); //$NON-NLS-1$  
  }

  /**
   * Opens its own transaction for each call and closes it in finally; an SQL error becomes a
   * POQLException naming the table.
   */
  public boolean isExistTable(String table_name) throws POQLException {
    POQLTransaction bt = this.getPowerQLTransaction();
    try {
      DBDependQLStatement dqs = DBDependQLStatementFactory.create(
          bt.getConnection(), bt.mgr);
      return dqs.isExistTable(table_name);
    } catch (SQLException e) {
      e.printStackTrace();
      throw new POQLException("cannot check exist table:" + table_name, e); //$NON-NLS-1$  
    } finally {
      bt.close();
    }
  }

  public String getDriverName() {
    return this.driverName;
  }

  public String getPassword() {
    return this.password;
  }

  public String getUrl() {
    return this.url;
  }

  public String getUser() {
    return this.user;
  }

  public POQLTransaction getPowerQLTransaction() throws POQLException {
    // A DataSource takes precedence; the driver settings are used only when no DataSource was
    // given.
    if (this.ds != null) {
      try {
        Connection con = ds.getConnection();
        Log.println("connect. (DataSource): " + ds + " con: " + con); //$NON-NLS-1$  //$NON-NLS-2$  
        return new POQLTransaction(con, this);
      } catch (SQLException e) {
        throw new POQLException(e.getMessage() + "\nDataSource connect error :" //$NON-NLS-1$  
            + this.ds);
      }
    } else {
      if (this.driver == null) {
        throw new POQLException("not loaded driver."); //$NON-NLS-1$  
      }

      // Credentials are passed as the standard "user" and "password" connection properties, and
      // the log line below masks the password.
      Properties props = new Properties();
      props.put("user", this.user); //$NON-NLS-1$  
      props.put("password", this.password); //$NON-NLS-1$  
      try {
        Connection con = this.driver.connect(this.url, props);
        Log.println("connect. user:" + this.user + " password:XXXX" //$NON-NLS-1$  //$NON-NLS-2$  
            + " url:" + this.url + " con:" + con); //$NON-NLS-1$  //$NON-NLS-2$  
        return new POQLTransaction(con, this);
      } catch (SQLException e) {
        e.printStackTrace();
        // The message names the user and URL so a wrong parameter can be found, but it leaves out
        // the password.
        throw new POQLException(e.getMessage()
            + "\nJDBC connect error (check parameter:user " + this.user //$NON-NLS-1$  
            + ", url " + this.url, e); //$NON-NLS-1$  
      }
    }
  }

  /**
   * @param con
   *          : Connection to wrap
   * @throws POQLException
   */
  public POQLTransaction getPowerQLTransaction(Connection con)
      throws POQLException {
    // Wraps a caller-supplied connection without opening a new one.
    return new POQLTransaction(con, this);
  }

  public int getVendorType() {
    return this.vendorType;
  }

  public String getSequenceTable() {
    return this.sequenceTable;
  }

  public POQLDAO createDAO(Class c) {
    // Lookup is by fully qualified class name. If the mapped class cannot be instantiated, the
    // error is printed and the standard DAO is returned instead.
    if (customDAO != null && customDAO.containsKey(c.getName())) {
      try {
        // The custom class is built through its no-argument constructor and is given neither this
        // manager nor the bean class.
        return (POQLDAO) Class.forName((String) customDAO.get(c.getName())).newInstance();
      } catch (InstantiationException e) {
        e.printStackTrace();
      } catch (IllegalAccessException e) {
        e.printStackTrace();
      } catch (ClassNotFoundException e) {
        e.printStackTrace();
      }
    }
    return new POQLStandardDAO(this, c);
  }

  public POQLDynaViewDAO createViewDAO(Class c, Class[] table_beans, String join_sql) {
    if (customDAO != null && customDAO.containsKey(c.getName())) {
      try {
        return (POQLDynaViewDAO) Class.forName((String) customDAO.get(c.getName()))
            .newInstance();
      } catch (InstantiationException e) {
        e.printStackTrace();
      } catch (IllegalAccessException e) {
        e.printStackTrace();
      } catch (ClassNotFoundException e) {
        e.printStackTrace();
      }
    }
    // table_beans and join_sql reach only the standard DAO; a custom DAO gets neither.
    return new POQLStandardDynaViewDAO(this, c, table_beans, join_sql);
  }

  /**
   * auto join by *Id properties.
   * 
   */
  public POQLAutoJoinDAO createAutoJoinDAO(Class c, Class[] table_beans) {
    // Builds a FROM-and-WHERE fragment. Each table bean is aliased by its index as A0, A1 and so
    // on, with table_beans[0] as the parent.
    StringBuffer join = new StringBuffer();
    Map parent_map = new HashMap();// parent id -> joined child column
    List child_ids_list = new ArrayList(); // per child bean: {index, id} list
    try {
      // Every property of the first bean whose name ends in "Id" becomes an upper-cased parent key
      // with no match yet; "class" is skipped.
      if (table_beans != null && table_beans.length > 0) {
        {
          BeanInfo info = Introspector.getBeanInfo(table_beans[0]);
          PropertyDescriptor[] properties = info.getPropertyDescriptors();
          for (int i = 0; i < properties.length; i++) {
            PropertyDescriptor p = properties[i];
            String name = p.getName();
            if (!"class".equals(name) && name.endsWith("Id")) { //$NON-NLS-1$  //$NON-NLS-2$  
              parent_map.put(name.toUpperCase(), null);
            }
          }
        }
      }
      // For each later bean, its Id properties are collected as {bean index, upper-cased name}
      // pairs, one list per bean.
      for (int j = 1; table_beans != null && j < table_beans.length; j++) {
        List ids = new ArrayList();
        {
          BeanInfo info = Introspector.getBeanInfo(table_beans[j]);
          PropertyDescriptor[] properties = info.getPropertyDescriptors();
          for (int i = 0; i < properties.length; i++) {
            PropertyDescriptor p = properties[i];
            String name = p.getName();
            if (!"class".equals(name) && name.endsWith("Id")) { //$NON-NLS-1$  //$NON-NLS-2$  
              ids.add(new String[] {j + "", name.toUpperCase()}); //$NON-NLS-1$  
            }
          }
        }
        child_ids_list.add(ids);
      }
      {
        Iterator iter = child_ids_list.iterator();
        while (iter.hasNext()) {
          List ids = (List) iter.next();
          Iterator iterator = ids.iterator();
          while (iterator.hasNext()) {
            String[] vals = (String[]) iterator.next();
            String class_index = vals[0];
            String child_id = vals[1];

            // Parent keys are scanned in HashMap order, so when several unassigned keys end with
            // the same child id, which one receives it is not fixed.
            Iterator pit = parent_map.keySet().iterator();
            while (pit.hasNext()) {
              String pid = (String) pit.next();
              // A parent key takes the first child id it ends with, and once assigned it is not
              // reassigned. For example, a parent orderItemId (ORDERITEMID) matches a child itemId
              // (ITEMID) from bean 1 and gets "A1.ITEMID".
              if (parent_map.get(pid) == null && pid.endsWith(child_id)) {
                parent_map.put(pid, "A" + class_index + "." + child_id); //$NON-NLS-1$  //$NON-NLS-2$  
                break;
              }
            }
          }
        }
      }

      // Tables are listed comma-separated, with their names taken from
      // POQLUtil.className2TableName.
      for (int i = 0; table_beans != null && i < table_beans.length; i++) {
        if (i > 0)
          join.append(","); //$NON-NLS-1$  
        join.append(" " + POQLUtil.className2TableName(table_beans[i]) //$NON-NLS-1$  
            + " A" + i + " "); //$NON-NLS-1$  //$NON-NLS-2$  
      }
      join.append(" WHERE "); //$NON-NLS-1$  

      // n counts the conditions already emitted so that " AND " goes only between them; parent
      // keys that were never matched are skipped.
      int n = 0;
      Iterator it = parent_map.keySet().iterator();
      while (it.hasNext()) {
        String pid = (String) it.next();
        String child_id = (String) parent_map.get(pid);
        if (child_id == null) {
          continue;
        }
        if (n++ > 0) {
          join.append(" AND "); //$NON-NLS-1$  
        }
        // For the pair in the example above, this appends " A0.ORDERITEMID = A1.ITEMID".
        join.append(" A0." + pid + " = " + child_id); //$NON-NLS-1$  //$NON-NLS-2$  
      }
    } catch (IntrospectionException e) {
      // An introspection failure is printed, and the fragment built so far is still used.
      e.printStackTrace();
    }

    if (customDAO != null && customDAO.containsKey(c.getName())) {
      try {
        return (POQLAutoJoinDAO) Class.forName((String) customDAO.get(c.getName()))
            .newInstance();
      } catch (InstantiationException e) {
        e.printStackTrace();
      } catch (IllegalAccessException e) {
        e.printStackTrace();
      } catch (ClassNotFoundException e) {
        e.printStackTrace();
      }
    }
    // The standard DAO receives the fragment built above; a custom DAO from the map does not.
    return new POQLStanderdAutoJoinDAO(this, c, table_beans, join.toString());
  }

  public POQLViewDAO createViewDAO(Class c) {
    if (customDAO != null && customDAO.containsKey(c.getName())) {
      try {
        return (POQLViewDAO) Class.forName((String) customDAO.get(c.getName())).newInstance();
      } catch (InstantiationException e) {
        e.printStackTrace();
      } catch (IllegalAccessException e) {
        e.printStackTrace();
      } catch (ClassNotFoundException e) {
        e.printStackTrace();
      }
    }
    // Returns the standard view DAO when no mapping exists or the mapped class cannot be created.
    return new POQLStandardViewDAO(this, c);
  }

  public POQLDynaViewDAO createViewDAO(Class c, String sql) {
    if (customDAO != null && customDAO.containsKey(c.getName())) {
      try {
        return (POQLDynaViewDAO) Class.forName((String) customDAO.get(c.getName()))
            .newInstance();
      } catch (InstantiationException e) {
        e.printStackTrace();
      } catch (IllegalAccessException e) {
        e.printStackTrace();
      } catch (ClassNotFoundException e) {
        e.printStackTrace();
      }
    }
    // Passes the caller's SQL only to the standard implementation.
    return new POQLStandardDynaViewDAO(this, c, sql);
  }

  public POQLRawSqlDAO createRawSqlDAO() {
    // Always returns a standard raw-SQL DAO; the custom map is not consulted.
    return new POQLStandardRawSqlDAO(this);
  }

  /**
   * get POQL exception listner.
   */
  public POQLExceptionListener getExceptionListener() {
    return exceptionListener;
  }

  /**
   * set POQL exception listner.
   * 
   * @param exceptionListener
   */
  public void setExceptionListener(POQLExceptionListener exceptionListener) {
    this.exceptionListener = exceptionListener;
  }

  public boolean isAutoCreateTable() {
    return autoCreateTable;
  }

  /**
   * @param autoCreateTable
   *          defualt value is false
   */
  public void setAutoCreateTable(boolean autoCreateTable) {
    this.autoCreateTable = autoCreateTable;
  }

  /**
   * initial table bean.
   * 
   * @param c :
   *          bean class
   * @throws POQLException
   */
  public void initTable(Class c) throws POQLException {
    // Classes that do not implement POQLInitBean are logged and ignored, not rejected.
    if (!POQLInitBean.class.isAssignableFrom(c)) {
      Log.println("initTable " + c.getName() //$NON-NLS-1$  
          + " is not implements " + POQLInitBean.class.getName()); //$NON-NLS-1$
      return;
    }
    POQLInitBean obj;
    try {
      // Needs an accessible no-argument constructor; this instance only supplies initialData and
      // initialTruncate.
      obj = (POQLInitBean) c.newInstance();
    } catch (InstantiationException e) {
      throw new POQLException(e);
    } catch (IllegalAccessException e) {
      throw new POQLException(e);
    }

    Object[] objs = obj.initialData();
    // When truncation is requested, the table is dropped through one DAO before a second DAO does
    // the inserts.
    if (obj.initialTruncate()) {
      POQLDAO dao = this.createDAO(c);
      dao.dropTable(c);
    }
    {
      POQLDAO dao = this.createDAO(c);
      // Single-call mode is turned off before the loop, and the work is ended explicitly by
      // commitAndClose afterwards.
      dao.setSingleCallMethod(false);
      for (int i = 0; i < objs.length; i++) {
        // Each object is inserted only when findByPrimaryKey finds no existing row. For example,
        // of three objects where one key already exists, two are inserted, and a repeat run
        // without truncation inserts none.
        Object dummy_obj = dao.findByPrimaryKey(objs[i]);
        if (dummy_obj == null) {
          int num = dao.create(objs[i]);
          Log.debug(" initTable:insert num " + num); //$NON-NLS-1$  
        }
      }
      dao.commitAndClose();
    }
  }

  public TableProperty[] findSysTableAll() {
    Connection con = null;
    try {
      POQLTransaction bt = this.getPowerQLTransaction();
      con = bt.getConnection();
      // The table-list SQL comes from the vendor-specific statement, unlike the other findSys*
      // methods, which use JDBC DatabaseMetaData.
      DBDependQLStatement dependst = DBDependQLStatementFactory.create(con,
          this);
      String sql = dependst.getSysSelectTableAllSql();
      POQLSimpleViewStatement st = bt.createSimpleViewStatement(TableProperty.class);
      return (TableProperty[]) st.select(sql).toArray(new TableProperty[0]);
    } catch (Exception e) {
      // Any failure goes to onException; if that does not throw, the same empty array is returned
      // as for a database with no tables.
      this.onException(e);
      return new TableProperty[0];
    } finally {
      // Only the raw connection is closed, in finally, so it is closed even when onException
      // throws.
      closeSafe(con);
    }
  }

  public TableProperty[] findSysTableBySchema(String schema) {
    Connection con = null;
    try {
      POQLTransaction bt = this.getPowerQLTransaction();
      con = bt.getConnection();
      DatabaseMetaData metadata = con.getMetaData();
      // Null catalog and table pattern select every table in the given schema; per JDBC, a null
      // schema does not filter by schema at all.
      ResultSet result = metadata.getTables(null, schema, null, null);
      List result_list = new ArrayList();
      while (result.next()) {
        String table_type = result.getString("TABLE_TYPE"); //$NON-NLS-1$  
        // Keeps types containing "TABLE", such as "TABLE" and "SYSTEM TABLE", and drops "VIEW" and
        // rows with no type.
        if (table_type == null || table_type.indexOf("TABLE") == -1) { //$NON-NLS-1$  
          continue;
        }
        TableProperty tablep = new TableProperty();
        // In the JDBC getTables result, column 3 is TABLE_NAME and column 2 is TABLE_SCHEM.
        tablep.setTableName(result.getString(3));
        tablep.setSchema(result.getString(2));
        result_list.add(tablep);
      }
      result.close();
      return (TableProperty[]) result_list.toArray(new TableProperty[0]);
    } catch (Exception e) {
      this.onException(e);
      return new TableProperty[0];
    } finally {
      closeSafe(con);
    }
  }

  public SchemaProperty[] findSysSchemaAll() {
    Connection con = null;
    try {
      POQLTransaction bt = this.getPowerQLTransaction();
      con = bt.getConnection();
      DatabaseMetaData metadata = con.getMetaData();
      ResultSet result = metadata.getSchemas();
      List result_list = new ArrayList();
      while (result.next()) {
        SchemaProperty m = new SchemaProperty();
        // Column 1 of the JDBC getSchemas result is TABLE_SCHEM.
        m.setSchemaName(result.getString(1));
        result_list.add(m);
      }
      return (SchemaProperty[]) result_list.toArray(new SchemaProperty[0]);
    } catch (Exception e) {
      this.onException(e);
      return new SchemaProperty[0];
    } finally {
      closeSafe(con);
    }
  }

  public ColumnProperty[] findSysColumnBySchemaTable(String schema, String table) {
    Connection con = null;
    try {
      POQLTransaction bt = this.getPowerQLTransaction();
      con = bt.getConnection();
      DatabaseMetaData metadata = con.getMetaData();
      ResultSet result;
      Map pkmap = new HashMap();
      List result_list = new ArrayList();
      // Primary keys are read first so each column can be flagged as it is built; the map goes
      // from column name to constraint name.
      result = metadata.getPrimaryKeys(null, schema, table);
      while (result.next()) {
        pkmap.put(result.getString("COLUMN_NAME"), result.getString("PK_NAME")); //$NON-NLS-1$  //$NON-NLS-2$  
      }
      result.close();
      ResultSet result1;
      result1 = metadata.getColumns(null, schema, table, null);
      while (result1.next()) {
        ColumnProperty cp = new ColumnProperty();
        cp.setName(result1.getString("COLUMN_NAME")); //$NON-NLS-1$  
        cp.setDefaultValue(result1.getString("COLUMN_DEF")); //$NON-NLS-1$  
        // Only an exact "YES" counts as nullable; "NO", and the empty string JDBC uses for
        // unknown, both give NOT NULL.
        cp.setNullable("YES".equals(result1.getString("IS_NULLABLE"))); //$NON-NLS-1$  //$NON-NLS-2$  
        cp.setNotNull(cp.isNullable() ? "" : "NOT NULL"); //$NON-NLS-1$  //$NON-NLS-2$  
        // Falls back to BUFFER_LENGTH when COLUMN_SIZE is zero or less; for example, COLUMN_SIZE 0
        // and BUFFER_LENGTH 8 give a size of 8.
        cp.setSize(result1.getInt("COLUMN_SIZE") > 0 ? //$NON-NLS-1$
            result1.getInt("COLUMN_SIZE") : result1.getInt("BUFFER_LENGTH")); //$NON-NLS-1$  //$NON-NLS-2$  
        cp.setTypeAsDB(result1.getString("TYPE_NAME")); //$NON-NLS-1$  
        // The type name is upper-cased before lookup, so "varchar" maps to String; a null
        // TYPE_NAME throws here and ends in the catch below.
        cp.setType((Class) POQLManager.db2javaTypeMap.get(cp.getTypeAsDB()
            .toUpperCase()));
        cp.setName(result1.getString("COLUMN_NAME")); //$NON-NLS-1$  
        cp.setComment(result1.getString("REMARKS")); //$NON-NLS-1$  
        // Matching uses the exact COLUMN_NAME strings from both metadata calls, so the case must
        // agree between them.
        cp.setPrimaryKey(pkmap.containsKey(cp.getName()));
        if (cp.isPrimaryKey()) {
          cp.setPrimaryKeyName((String) pkmap.get(cp.getName()));
        }

        result_list.add(cp);
      }
      result1.close();
      return (ColumnProperty[]) result_list.toArray(new ColumnProperty[0]);
    } catch (Exception e) {
      this.onException(e);
      return new ColumnProperty[0];
    } finally {
      closeSafe(con);
    }
  }

  public IndexProperty[] finsSysIndexBySchemaTable(String schema, String table) {
    Connection con = null;
    try {
      POQLTransaction bt = this.getPowerQLTransaction();
      con = bt.getConnection();
      DatabaseMetaData metadata = con.getMetaData();
      ResultSet result;
      List result_list = new ArrayList();
      // unique=false asks for all indexes, not just unique ones, and approximate=false asks for
      // accurate values.
      result = metadata.getIndexInfo(null, schema, table, false, false);
      while (result.next()) {
        IndexProperty p = new IndexProperty();
        p.setSchema(result.getString("TABLE_SCHEM")); //$NON-NLS-1$  
        p.setTableName(result.getString("TABLE_NAME")); //$NON-NLS-1$  
        p.setIndexName(result.getString("INDEX_NAME")); //$NON-NLS-1$  
        // INDEX_QUALIFIER is stored in the catalog property.
        p.setCatalog(result.getString("INDEX_QUALIFIER")); //$NON-NLS-1$  
        p.setColumnName(result.getString("COLUMN_NAME")); //$NON-NLS-1$  
        p.setNonUnique(result.getString("NON_UNIQUE")); //$NON-NLS-1$  
        p.setType(result.getShort("TYPE")); //$NON-NLS-1$  
        // Known type codes get a name; an unknown code gets an empty name, but its row is still
        // kept.
        switch (p.getType()) {
        case DatabaseMetaData.tableIndexStatistic:
          p.setTypeName("Statistic"); //$NON-NLS-1$  
          // table statistics rows are not added to the result
          continue;
        case DatabaseMetaData.tableIndexClustered:
          p.setTypeName("Clustered"); //$NON-NLS-1$  
          break;
        case DatabaseMetaData.tableIndexHashed:
          p.setTypeName("Hashed"); //$NON-NLS-1$  
          break;
        case DatabaseMetaData.tableIndexOther:
          p.setTypeName("Other"); //$NON-NLS-1$  
          break;
        default:
          p.setTypeName(""); //$NON-NLS-1$  
          break;
        }

        result_list.add(p);
      }
      result.close();
      return (IndexProperty[]) result_list.toArray(new IndexProperty[0]);
    } catch (Exception e) {
      this.onException(e);
      return new IndexProperty[0];
    } finally {
      closeSafe(con);
    }
  }

  private void closeSafe(Connection con) {
    // Skips a connection that is already closed. A close failure goes to onException, which may
    // turn it into a RuntimeException raised from the caller's finally block.
    try {
      if (con != null && !con.isClosed()) {
        con.close();
      }
    } catch (SQLException e) {
      this.onException(e);
    }
  }

  private void onException(Throwable e) {
    // The listener, if set, is called first; the error is then rethrown wrapped only when
    // throwException is true, and with neither set it is dropped.
    if (this.exceptionListener != null) {
      this.exceptionListener.onException(e);
    }
    if (throwException) {
      throw new RuntimeException(e);
    }
  }

  /**
   * whether errors are rethrown as RuntimeException after the listener is called
   */
  public boolean isThrowException() {
    return throwException;
  }

  public void setThrowException(boolean throwException) {
    // Affects only the paths that go through onException, namely the findSys* methods and
    // closeSafe; construction and table checks throw POQLException regardless.
    this.throwException = throwException;
  }


}
