/*
 * Payload of a deduction request sent to a lane device; fastjson writes sysDate, parkTime and
 * laneId under the snake_case keys sys_date, park_time and lane_id, and BravefenYunApi fills it
 * through the Lombok builder.
 */
package bravefen.parkingos.domain;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class YsEtcPay implements Serializable {
    // 系统时间
    @JSONField(name="sys_date")
    private Long sysDate;
    // 时间
    private Long time;
    // 流水号
    private Long serial;
    // 停车时间
    @JSONField(name="park_time")
    private Long parkTime;
    // 车牌号
    private String license;
    // 扣款金额
    private float money;
    // 车道编号
    @JSONField(name="lane_id")
    private String laneId;

}
