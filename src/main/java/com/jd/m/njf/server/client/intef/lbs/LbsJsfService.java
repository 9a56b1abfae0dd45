/*
 * Declares one remote call that answers an LBS request DTO, given the caller's client info.
 */
package com.jd.m.njf.server.client.intef.lbs;

import com.jd.m.njf.server.client.dto.lbs.LbsJsfResult;
import com.jd.m.njf.server.client.dto.lbs.LbsRequestDto;
import com.jd.m.njf.server.client.dto.orderStat.NjfClientInfo;

public interface LbsJsfService {

    LbsJsfResult getLbs(LbsRequestDto lbsRequestDto,  NjfClientInfo clientInfo);
}
