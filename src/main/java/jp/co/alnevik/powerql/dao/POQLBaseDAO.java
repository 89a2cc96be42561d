/*
 * Base DAO that keeps one POQLTransaction per instance and runs it in one of three modes chosen by
 * flags: JTA, single call (the default), or a held transaction kept across calls.
 * getPowerQLTransaction picks the mode, then copies the rtrim and auto-timestamp settings onto the
 * transaction; commit, rollback and close act on that held transaction, while commitSafe and
 * closeSafe let subclass operations commit or close only in the modes that call for it.
 * setSingleCallMethod must be called before any transaction is obtained. Failures during commit
 * and rollback are passed to onException instead of being thrown.
 */
package jp.co.alnevik.powerql.dao;

import jp.co.alnevik.powerql.POQLManager;
import jp.co.alnevik.powerql.POQLStatementIF;
import jp.co.alnevik.powerql.POQLTransaction;
import jp.co.alnevik.powerql.exceptions.POQLException;

/**
 * POQLDAO interface implementation base class.
 * 
 * このクラスはsinglecallmethod・バージョン制御など汎用的なDAO処理を提供します。
 * CoreDAO の機能を拡張しています。
 */
public abstract class POQLBaseDAO extends CoreDAO implements POQLDAO {

    /**
     * Transaction currently held; replaced on each getPowerQLTransaction call in JTA and
     * single-call modes, and reused in held mode. rollback is the only method here that sets it
     * back to null.
     */
    private POQLTransaction bqlTrn;

    private String exclusiveCheckField;

    /**
     * Defaults to true, so every call gets a fresh auto-commit transaction unless this is turned
     * off before first use.
     */
    private boolean singleCallMethod = true;
    
    /**
     * Starts as an empty string and is updated by setLastSqlSafe from a statement's last SQL.
     */
    protected String lastSQL;
    
    /**
     * Starts as an empty array and is updated together with lastSQL.
     */
    protected Object[] lastBindValues;
    
    /** 自動タイムスタンプ対象のカラム名の配列 */
    protected String[] autoTimestampColName;

    /**
     * Takes priority over singleCallMethod in getPowerQLTransaction, commitSafe and closeSafe.
     */
    private boolean useJTATransaction;

    /**
     * Creates a new instance of BaseDAO.
     * 
     * @param manager POQLManager instance
     * @param bean_class be instance class.
     */
    public POQLBaseDAO(POQLManager manager, Class bean_class) {
        super(manager, bean_class);
        setReturnNull(true);
        lastSQL = "";
        lastBindValues = new Object[0];
        useJTATransaction = false;
    }

    /**
     * Returns POQLTransaction from POQLManager.
     * 
     * @return Returns POQLTransaction from POQLManager.
     * @throws POQLException
     */
    protected POQLTransaction getPowerQLTransaction() throws POQLException {
        // JTA is checked first, so with both flags true a new non-auto-commit transaction is taken
        // on each call.
        if (useJTATransaction) {
            // JTAトランザクションを使用する場合は、毎回新しく取得するが
            // AutoCommitはfalseにする.
            bqlTrn = getManager().getPowerQLTransaction();
            bqlTrn.setAutoCommit(false);
        } else if (singleCallMethod) {
            // singleCallMethodをtrueにした場合は、コネクションは毎回取得する
            // また、AutoCommitは常にtrueに
            // 以前のコネクションは確実にクローズする
            close(bqlTrn);
            bqlTrn = getManager().getPowerQLTransaction();
            bqlTrn.setAutoCommit(true);
        } else {
            if (bqlTrn == null) {
                // singleCallMethodがfalseの場合は
                // 既に取得済みの場合は、コネクションは再取得しない.
                bqlTrn = getManager().getPowerQLTransaction();
                bqlTrn.setAutoCommit(false);
            }
        }
        // Applied on every call, including to a reused transaction, so changes to rtrim or
        // autoTimestampColName take effect on the next call.
        bqlTrn.setRtrim(isRtrim());
        bqlTrn.setAutoTimestampColName(this.autoTimestampColName);
        return bqlTrn;
    }

    /**
     * Close a connection.
     */
    @Override
    protected void finalize() throws Throwable {
        // Closes a transaction still held when the DAO is collected.
        close(bqlTrn);
        super.finalize();
    }
    
    /**
     * {@inheritDoc}
     */
    public String getExclusiveCheckField() {
        return exclusiveCheckField;
    }

    /**
     * {@inheritDoc}
     */
    public void commit() {
        if (bqlTrn != null) {
            try {
                if (bqlTrn.getConnection() != null
                        && !bqlTrn.getConnection().isClosed()) {
                    bqlTrn.commit();
                }
            } catch (Exception e) {
                onException(e);
            }
            // ここではcloseしない
        }
    }
    /**
     * 
     * singleCallMethod=trueの場合はcommitする（JTA使用時は何もしない）
     */
    protected void commitSafe() {
        if(useJTATransaction){
            return;
        }
        // In held mode nothing is committed here; the caller ends the work with commit,
        // commitAndClose or rollback.
        if (singleCallMethod && bqlTrn != null) {
            try {
                if (bqlTrn.getConnection() != null
                        && !bqlTrn.getConnection().isClosed()) {
                    bqlTrn.commit();
                }
            } catch (Exception e) {
                onException(e);
            }
            // ここではcloseしない
        }
    }

    /**
     * {@inheritDoc}
     */
    public void setSingleCallMethod(boolean singleCallMethod) {
        // Because only rollback resets bqlTrn to null, the mode can be changed only before first
        // use or after a rollback.
        if (bqlTrn != null) {
            throw new IllegalStateException(
                    "PowerQL can't change singleCallMethod while Transaction exist.");
        }
        this.singleCallMethod = singleCallMethod;
    }

    /**
     * {@inheritDoc}
     */
    public void close() {
        close(bqlTrn);
    }
    /**
     * {@inheritDoc}
     * 
     * トランザクションをコミットしクローズする便利メソッド.
     */
    public void commitAndClose() {
        // Commit runs first, while the connection is still open.
        commit();
        close();
    }

    /**
     * {@inheritDoc}
     */
    public void rollback() {
        // The transaction is closed and dropped even if the rollback throws, so the next
        // getPowerQLTransaction obtains a new one.
        if (bqlTrn != null) {
            try {
                if (bqlTrn.getConnection() != null
                        && !bqlTrn.getConnection().isClosed()) {
                    bqlTrn.rollback();
                }
            } catch (Exception e) {
                onException(e);
            } finally {
                // ロールバックしたトランザクションはクローズしてから手放す
                close(bqlTrn);
                bqlTrn = null;
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    public void setExclusiveCheckField(String exclusiveCheckField) {
        this.exclusiveCheckField = exclusiveCheckField;
    }

    /**
     * {@inheritDoc}
     */
    public boolean isSingleCallMethod() {
        return this.singleCallMethod;
    }
    
     /**
     * 
     * JTA使用時またはsingleCallMethod=trueの場合はcloseする
     */
    protected void closeSafe() {
        // In held mode closeSafe does nothing, leaving the connection open for further calls.
        if(useJTATransaction){
            close();
        }else if (singleCallMethod) {
            close();
        }
    }
    public String getLastSQL() {
        return lastSQL;
    }
    public Object[] getLastBindValues() {
        return lastBindValues;
    }
    public boolean isUseJTATransaction() {
        return useJTATransaction;
    }
    public void setUseJTATransaction(boolean useJTATransaction) {
        this.useJTATransaction = useJTATransaction;
    }
    private void setLastSqlSafe(POQLStatementIF st) {
        // A null statement leaves the previous values in place.
        if(st != null){
            lastSQL = st.getLastSQL();
            lastBindValues = st.getLastBindValues();
        }
    }

}
