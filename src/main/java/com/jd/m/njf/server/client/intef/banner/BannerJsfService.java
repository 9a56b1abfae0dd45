/*
 * Declares one remote call that returns a banner result for a request DTO and the caller's client
 * info.
 */
package com.jd.m.njf.server.client.intef.banner;

import com.jd.m.njf.server.client.dto.bnanner.BannerJsfResult;
import com.jd.m.njf.server.client.dto.bnanner.BannerRequestDto;
import com.jd.m.njf.server.client.dto.orderStat.NjfClientInfo;

public interface BannerJsfService {

    BannerJsfResult getBanner(BannerRequestDto dto, NjfClientInfo clientInfo);
}
