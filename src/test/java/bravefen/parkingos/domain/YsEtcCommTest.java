/*
 * Checks that getSign produces a signature that the matching public key accepts over the field
 * string, and that the serialized request carries that signature and the renamed keys. A fresh
 * 2048-bit RSA pair is made on each run, so the test does not depend on any stored key.
 */
package bravefen.parkingos.domain;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;

import org.junit.jupiter.api.Test;

class YsEtcCommTest {

    @Test
    void signVerifiesOverSortedFieldsAndIsPosted() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keyPair = generator.generateKeyPair();
        YsEtcComm<YsEtcPay> comm = new YsEtcComm<>();
        comm.setSysTime("20261217T103000");
        comm.setMethod("hswg.parktrade.deduct");
        comm.setVersion("3000");
        comm.setBizContent(YsEtcPay.builder().laneId("1").license("粤B12345").money(5.5f).serial(1L).build());

        // RSA private keys encode as PKCS#8, which is the form getSign decodes from Base64.
        String sign = comm.getSign(Base64.getEncoder().encodeToString(keyPair.getPrivate().getEncoded()));

        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(keyPair.getPublic());
        // The signed string is rebuilt here independently. Only biz_content reuses the same
        // fastjson serialization, so any change to field order or the separators in getSign breaks
        // verification.
        verifier.update(("biz_content=" + JSON.toJSONString(comm.getBizContent())
                + "&method=hswg.parktrade.deduct&sys_time=20261217T103000&version=3000").getBytes(StandardCharsets.UTF_8));
        assertTrue(verifier.verify(Base64.getDecoder().decode(sign)));
        // Round-trips through JSON to check the wire names sys_time and biz_content and that sign
        // carries the value getSign stored.
        JSONObject posted = JSON.parseObject(JSON.toJSONString(comm));
        assertEquals(sign, posted.getString("sign"));
        assertEquals("20261217T103000", posted.getString("sys_time"));
        assertEquals("粤B12345", posted.getJSONObject("biz_content").getString("license"));
    }
}
