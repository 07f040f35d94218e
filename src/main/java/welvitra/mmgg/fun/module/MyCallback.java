/*
 * Callback contract that carries a status and a message as strings.
 */
package welvitra.mmgg.fun.module;

// 回调接口处理
public interface MyCallback {

    void execute(String status, String message);
}
