package com.jd.m.njf.server.client.intef.orderStat;

import com.jd.m.njf.server.client.dto.NjfJsfBaseResult;
import com.jd.m.njf.server.client.dto.orderStat.AdditionParams;
import com.jd.m.njf.server.client.dto.orderStat.NjfClientInfo;

/**
 * Both methods take the same order fields; orderStatistic2 only adds an AdditionParams argument.
 */
public interface OrderStatJsfService{
	
	/**
	 * 订单统计接口
	 * @param projectId Njf项目号
	 * @param clientInfo 客户信息
	 * @param pin	订单所属用户
	 * @param orderId	订单号
	 * @param saleTotal	销售总额
	 * @return
	 */
	NjfJsfBaseResult orderStatistic(int projectId, 
			NjfClientInfo clientInfo, String pin, String orderId, double saleTotal);

	/**
	 * new订单统计接口，多一个附加参数
	 * @param additionParams
	 */
	NjfJsfBaseResult orderStatistic2(int projectId,
                                     NjfClientInfo clientInfo, String pin, String orderId,
                                     double saleTotal, AdditionParams additionParams);
}
