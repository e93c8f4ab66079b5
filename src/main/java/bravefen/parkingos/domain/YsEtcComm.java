/*
 * Builds a signed request for a lane device. getSign joins biz_content (serialized to JSON),
 * method, sys_time and version as key=value pairs in alphabetical key order with &, signs the
 * UTF-8 bytes, and stores the Base64 result in sign so it is serialized with the request. All four
 * fields must be set before getSign runs, because it reads them at call time.
 */
package bravefen.parkingos.domain;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

import lombok.Data;

/**
 * Request posted to a lane device; JSONField names set its wire keys.
 */
@Data
public class YsEtcComm<T> implements Serializable {
    // 系统时间
    @JSONField(name="sys_time")
    private String sysTime;
    // 接口名称
    private String method;
    // 接口版本
    private String version;
    // 业务参数
    @JSONField(name="biz_content")
    private T bizContent;
    // 签名
    private String sign;

    // SHA256withRSA 签名，私钥为 PKCS#8 Base64
    public String getSign(String privateKey) {
        String content = "biz_content=" + JSON.toJSONString(bizContent) + "&method=" + method
                + "&sys_time=" + sysTime + "&version=" + version;
        try {
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initSign(KeyFactory.getInstance("RSA")
                    .generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(privateKey))));
            signature.update(content.getBytes(StandardCharsets.UTF_8));
            // Keeping the result in the field, not only returning it, is what puts the signature
            // into the posted JSON.
            sign = Base64.getEncoder().encodeToString(signature.sign());
        } catch (GeneralSecurityException e) {
            // Unchecked wrapping lets callers use getSign without a throws clause.
            throw new IllegalStateException("签名失败", e);
        }
        return sign;
    }

}
