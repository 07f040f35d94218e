/*
 * Base holder of a single int type, which is 0 until set.
 */
package solrinex.mmgg.basemodule;

// 插件传给主程序的消息，type 决定处理方式
public class Bean {
    private int type;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
