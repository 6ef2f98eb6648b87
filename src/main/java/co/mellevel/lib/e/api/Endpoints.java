/*
 * Supplies the relative request paths for the buy and bonus posts.
 */
package co.mellevel.lib.e.api;

public interface Endpoints {

    /**
     * 下单上报接口
     * @return String 接口
     */
    String getBuyUrl();

    /**
     * 奖励接口
     * @return String
     */
    String getBonusUrl();
}
