// Stand-in for the UP host's callback: hands a result and its ret to a reply that is a BiConsumer; any other reply is dropped.
package com.eq4096.up.core;

import java.util.function.BiConsumer;

public class service_callback {
    @SuppressWarnings("unchecked")
    public static void callback(Object reply, String result, int ret) {
        if (reply instanceof BiConsumer) {
            ((BiConsumer<String, Integer>) reply).accept(result, ret);
        }
    }
}
