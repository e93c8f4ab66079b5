/*
 * On each ContextRefreshedEvent, calls init on the injected BravefenYunApi, which starts the
 * platform connect loop and the heartbeat task.
 */
package bravefen.parkingos.service;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.stereotype.Component;

@Component
public class SystemInitListener implements ApplicationListener<ContextRefreshedEvent> {
    
    @Autowired
    private BravefenYunApi bravefenYunApi;
    
    @Override
    public void onApplicationEvent(ContextRefreshedEvent contextRefreshedEvent) {
        // 初始化
        bravefenYunApi.init();
    }
}
