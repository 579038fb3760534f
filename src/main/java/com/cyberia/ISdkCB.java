/*
 * Callbacks the host passes to ILSdk.init to learn login and payment outcomes.
 */
package com.cyberia;

public interface ISdkCB {
    void onLoginSuccess(String accountId, int chId, String token);
    void onLoginFailure();
    void onChangeUser(String accountId, int chId, String token);
    void onPaySuccess(String sku, String reserve);
    void onPayFailure(String sku);
}
