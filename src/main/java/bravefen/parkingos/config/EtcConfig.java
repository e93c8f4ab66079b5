/*
 * Binds properties under the etc prefix into two string maps: etc.gate.* holds lane-to-device-host
 * entries plus privateKey, unionId and parkId, and etc.park.* holds ip, port, unionId and parkId.
 */
package bravefen.parkingos.config;

import java.util.HashMap;
import java.util.Map;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.PropertySource;
import org.springframework.stereotype.Component;

@Component
@PropertySource("classpath:application.properties")
@ConfigurationProperties(prefix = "etc")
@Data
public class EtcConfig {

    private Map<String,String> gate = new HashMap<>();
    private Map<String,String> park = new HashMap<>();
}
