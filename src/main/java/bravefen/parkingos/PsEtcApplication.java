/*
 * Spring Boot entry point; the started context runs SystemInitListener, which opens the platform
 * link.
 */
package bravefen.parkingos;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class PsEtcApplication {

    public static void main(String[] args) {
        SpringApplication.run(PsEtcApplication.class, args);
    }

}
