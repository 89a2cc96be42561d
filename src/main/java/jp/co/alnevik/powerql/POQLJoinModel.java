package jp.co.alnevik.powerql;

/**
 * JOINするBeanに実装するマーカーインターフェース
 *
 */
public interface POQLJoinModel {

}
