/*
 * Builds SQL for a read-only view bean and counts its rows. Each constructor fills dviewSql and
 * countSql: the join constructor derives a column list from database column metadata matched
 * against the bean's properties, the SQL constructor wraps a given statement, and the bean-only
 * constructor selects everything from the bean's table. countBy appends a caller condition to
 * countSql, runs it through a Count bean and closes the transaction afterward.
 * getPowerQLTransaction takes a new transaction from the manager on each call, so no state is
 * shared between calls.
 */
package jp.co.alnevik.powerql.dao;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import jp.co.alnevik.powerql.BeanProperty;
import jp.co.alnevik.powerql.CPCache;
import jp.co.alnevik.powerql.ColumnProperty;
import jp.co.alnevik.powerql.Count;
import jp.co.alnevik.powerql.POQLManager;
import jp.co.alnevik.powerql.POQLTransaction;
import jp.co.alnevik.powerql.POQLUtil;
import jp.co.alnevik.powerql.POQLViewPreparedStatement;
import jp.co.alnevik.powerql.exceptions.POQLException;
import jp.co.alnevik.powerql.vendor.DBDependQLStatement;
import jp.co.alnevik.powerql.vendor.DBDependQLStatementFactory;

/**
 * {@link POQLDynaViewDAO} interface implementation class.
 * 
 * 複数のテーブルJOINした場合のabstractクラス
 * <br/>
 * JOIN句で接続されるテーブル指定は、そのBeanクラスを配列で渡す.
 * <br/>
 */
public abstract class POQLDynaViewBaseDAO extends CoreDAO implements POQLDynaViewDAO {

    
    /**
     * Set only by the join constructor.
     */
    private Class[] tableBeans;
    /** where句のみが入った文字列 */
    private String joinSql;
    /**
     * Full SELECT for the view, returned by getDviewSql.
     */
    private String dviewSql;
    /**
     * COUNT query over the same FROM and WHERE; countBy reads its NUM column through Count.
     */
    private String countSql;

    
    /**
     * Creates a new instance of BaseDAO.
     * 
     * @param manager POQLManager instance
     * @param bean_class be instance class.
     * @param table_beans be instance class array.
     * @param join_sql
     */
    public POQLDynaViewBaseDAO(POQLManager manager, Class bean_class,
            Class[] table_beans, String join_sql) {
        super(manager, bean_class);
        this.tableBeans = table_beans;
        this.joinSql = join_sql;
        if (this.joinSql == null) {
            this.joinSql = "";
        }
        this.dviewSql = "";
        StringBuffer buf = new StringBuffer();
        StringBuffer nbuf = new StringBuffer();
        // A null bean class or an empty table list throws before any transaction is opened.
        if (bean_class == null
                || table_beans == null
                || table_beans.length == 0) {
            throw new IllegalArgumentException(
                    "invalid param: manager=" + manager
                            + ", bean_class=" + bean_class
                            + ", table_beans=" + table_beans);
        }
        // The transaction is opened only to read column metadata and the escape style, and is
        // closed in finally.
        POQLTransaction bqlTrn = null;
        try {
            bqlTrn = manager.getPowerQLTransaction();
            bqlTrn.setRtrim(isRtrim());
            DBDependQLStatement dbst = DBDependQLStatementFactory.create(bqlTrn
                    .getConnection(), manager);

            // SQL文生成
            HashMap cp_map = new HashMap(20);
            HashMap cp_table_map = new HashMap(20);
            String[] table_names = new String[table_beans.length]; 
            // Tables are scanned in the given order, and a column name already seen (ignoring
            // case) stays with the first table: for A(ID,NAME) and B(ID,PRICE), ID is assigned to
            // A. cp_table_map records the owning table used to qualify each column.
            for (int tableIdx = 0; tableIdx < table_beans.length; tableIdx++) {
                // テーブル名抽出
                table_names[tableIdx] = POQLUtil.className2TableName(table_beans[tableIdx]);
                ArrayList cp_list = CPCache.getColumnPropertyList(bqlTrn
                        .getConnection(), manager, table_names[tableIdx]);
                Iterator it = cp_list.iterator();
                while (it.hasNext()) {
                    ColumnProperty cp = (ColumnProperty) it.next();
                    if (!cp_map.containsKey(cp.getName().toUpperCase())) {
                        cp_map.put(cp.getName().toUpperCase(), cp);
                        cp_table_map.put(cp.getName().toUpperCase(), table_names[tableIdx]);
                    }
                }
            }
            // プロパティの情報を一時保存
            ArrayList bp_list = new ArrayList(20);
            BeanInfo info = Introspector.getBeanInfo(bean_class);
            PropertyDescriptor[] properties = info.getPropertyDescriptors();
            for (int propIdx = 0; propIdx < properties.length; propIdx++) {
                PropertyDescriptor p = properties[propIdx];
                // Only properties whose name matches a column, ignoring case, become part of the
                // view.
                if (cp_map.containsKey(p.getName().toUpperCase())) {
                    ColumnProperty cp = (ColumnProperty) cp_map.get(p
                            .getName().toUpperCase());
                    Class type = p.getPropertyType();
                    String name = p.getName();
                    Method m_get = p.getReadMethod();
                    Method m_set = p.getWriteMethod();
                    // get,set両方あるものだけ対象
                    if (m_set != null
                            && m_get != null
                            && name.toUpperCase().equals(
                                    cp.getName().toUpperCase())) {
                        BeanProperty bp = new BeanProperty(type, name, m_get,
                                m_set);
                        bp.setColumnProp(cp);
                        bp.setColumnPropEscapedName(dbst.escape(cp.getName()));
                        bp_list.add(bp);
                    }
                }
            }
            // For tables A and B with join "A.ID=B.ID", this builds "SELECT A.ID,A.NAME,B.PRICE
            // FROM A,B WHERE A.ID=B.ID"; columns are qualified with the unescaped column name.
            buf.append("SELECT ");
            nbuf.append(" SELECT COUNT(*) AS NUM ");
            // fc puts a comma before every item except the first.
            int fc = 0;
            for (Iterator it = bp_list.iterator(); it.hasNext();) {
                BeanProperty bp = (BeanProperty) it.next();
                if (fc++ > 0) {
                    buf.append(",");
                }
                buf.append(cp_table_map.get(bp.getColumnProp().getName().toUpperCase()) + "." + bp.getColumnProp().getName());
            }
            buf.append(" FROM ");
            nbuf.append(" FROM ");
            fc = 0;
            // Tables are listed comma-separated, so the join comes only from join_sql; with no
            // join condition the result is the cross product of all tables.
            for (int tableIdx = 0; tableIdx < table_beans.length; tableIdx++) {
                if (fc++ > 0) {
                    buf.append(",");
                    nbuf.append(",");
                }
                buf.append(table_names[tableIdx]);
                nbuf.append(table_names[tableIdx]);
            }
            // WHERE is added only when the join text is not blank, which countBy relies on when it
            // chooses between AND and WHERE.
            if(joinSql.trim().length() > 0){
                buf.append(" WHERE " + join_sql);
                nbuf.append(" WHERE " + join_sql);
            }
            
            // Assigned only after the whole statement is built. On failure the exception goes to
            // onException, dviewSql stays empty and countSql stays null.
            this.dviewSql = buf.toString();
            this.countSql = nbuf.toString();
        } catch (Exception e) {
            onException(e);
        } finally {
            // A failure to close is also passed to onException.
            if (bqlTrn != null) {
                try {
                    bqlTrn.close();
                } catch (POQLException e) {
                    onException(e);
                }
            }
        }

    }

    /**
     * 一般SQL文を発行する場合のコンストラクタ.
     * 「ALTER VIEW」などの特殊処理を行う際に使用する
     * 
     * @param manager
     * @param bean_class
     * @param sql
     */
    public POQLDynaViewBaseDAO(POQLManager manager, Class bean_class, String sql) {
        // tableBeans is not set by this constructor or the next one. countBy counts the rows of sql.
        super(manager, bean_class);
        this.joinSql = "";
        this.dviewSql = sql;
        // Wraps sql as a derived table aliased V so that a condition appended by countBy filters
        // the view's rows: "SELECT * FROM T" gives " SELECT COUNT(*) AS NUM FROM (SELECT * FROM T)
        // V".
        this.countSql = " SELECT COUNT(*) AS NUM FROM (" + sql + ") V";
    }
    /**
     * コンストラクタ.
     * 
     * @param manager
     * @param bean_class
     */
    public POQLDynaViewBaseDAO(POQLManager manager, Class bean_class) {
        super(manager, bean_class);
        this.joinSql = "";
        // The table name is derived from the bean class name.
        this.dviewSql = "SELECT * FROM " + POQLUtil.className2TableName(bean_class) + " ";
        this.countSql = " SELECT COUNT(*) AS NUM FROM " + POQLUtil.className2TableName(bean_class) + " ";
    }


    /**
     * {@inheritDoc}
     */
    protected POQLTransaction getPowerQLTransaction() throws POQLException {
        // Returns a new transaction from the manager on every call; no transaction is held by this
        // class.
        return getManager().getPowerQLTransaction();
    }

    /**
     * ViewSQLを取得する.
     * return viewSql
     */
    public String getDviewSql() {
        return dviewSql;
    }
    public String getJoinSql() {
        return joinSql;
    }
    public Class[] getTableBeans() {
        return tableBeans;
    }
    public int countByAll() {
        // A null condition makes countBy count every row of the view.
        return countBy(null);
    }
    public int countBy(String where) {
        POQLTransaction bqlTrn = null;
        int count = 0;
        StringBuffer sql = new StringBuffer(this.countSql);
        // When joinSql is not blank, countSql already has a WHERE, so the condition is added with
        // AND: join "A.ID=B.ID" and where "B.PRICE>100" give "... WHERE A.ID=B.ID AND
        // B.PRICE>100". The condition text is inserted as given.
        if (where != null && where.trim().length() > 0) {
            if(this.joinSql !=null && this.joinSql.trim().length() > 0){
                sql.append(" AND "+where);
            }else{
                sql.append(" WHERE "+where);
            }
        }
        try {
            bqlTrn = getPowerQLTransaction();
            POQLViewPreparedStatement st = bqlTrn.createViewPreparedStatement(
                    Count.class, sql.toString());
            // If any step throws, the exception goes to onException and, should that return, 0 is
            // returned.
            Count ct = (Count)st.selectOne();
            count = ct.getNum();

        } catch (Exception e) {
            onException(e);
        } finally {
            // The transaction is closed after every count, whether it succeeds or fails.
            close(bqlTrn);
        }
        return count;
    }



}
