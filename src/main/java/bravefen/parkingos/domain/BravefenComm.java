package bravefen.parkingos.domain;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Message exchanged with the platform over the TCP link.
 */
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class BravefenComm<T> implements Serializable {
    // 消息类型
    private String method;
    // 消息数据
    private T data;

}
