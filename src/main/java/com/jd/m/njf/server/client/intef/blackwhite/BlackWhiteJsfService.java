/*
 * Declares two remote calls that take the same client info: one returns black-listed IPs and the
 * other white-listed IPs.
 */
package com.jd.m.njf.server.client.intef.blackwhite;

import com.jd.m.njf.server.client.dto.blackwhite.BlackWhiteJsfResult;
import com.jd.m.njf.server.client.dto.orderStat.NjfClientInfo;

public interface BlackWhiteJsfService {

    BlackWhiteJsfResult getBlackIPs(NjfClientInfo clientInfo);

    BlackWhiteJsfResult getWhiteIPs(NjfClientInfo clientInfo);

}
