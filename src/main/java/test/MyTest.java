/*
 * Starts one background thread that publishes up to ten million JSON-typed messages through the
 * shared MessageQueueHelper, each body built from a fixed prefix and the running index. When a
 * publish throws, the thread pauses ten seconds and retries the same message once.
 */
package test;

import com.syneria.javaMessageQueueHelper.messageQueueHelper.MessageQueueHelper;
import com.syneria.javaMessageQueueHelper.model.ContentType;
import com.syneria.javaMessageQueueHelper.model.Message;

public class MyTest {

    public static void main(String[] args) throws InterruptedException {
        MessageQueueHelper mqh = MessageQueueHelper.getInstance();

        // main returns right after start; the JVM keeps running because this thread is not a
        // daemon.
        new Thread(new Runnable() {
            @Override
            public void run() {
                int i = 0;
                // i only advances after a successful publish, so a failed index is sent again
                while (i < 10000000) {
                    Message message = new Message();
                    message.setContentType(ContentType.MESSAGE_CONTENTTYPE_JSON);
                    // getBytes uses the platform default charset, and the print below decodes with
                    // the same default.
                    message.setBody(("测试数据" + i).getBytes());
                    try {
                        mqh.publish("sample_ceshi", message, "sampletest");
                        System.out.println("发送消息为：" + new String(message.getBody())+"--"+Thread.currentThread().getName());
                        i++;
                        if (i%200000==0) {
                            System.out.println("每发送20万条数据进入休眠，休眠时长为30秒");
                        }
                    }catch (Exception e) {
                        e.printStackTrace();
                        System.out.println("连接中断，休眠");
                        try {
                            Thread.sleep(10000);
                            mqh.publish("sample_ceshi", message, "sampletest");
                            i++;
                        } catch (Exception e2) {
                            // When the retry also fails, the exception is only printed.
                            e2.printStackTrace();
                        }
                    }
                }
            }
        }).start();
    }
}
