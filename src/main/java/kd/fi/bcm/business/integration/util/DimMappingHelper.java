package kd.fi.bcm.business.integration.util;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.KDBizException;
import kd.bos.util.HttpClientUtils;

/**
 * Logins to other systems a scheme takes data from.
 */
public class DimMappingHelper {

    /**
     * Logs the user in at the data center (bcm_tdp_datacenter: address, appid, password, datasource) and returns the
     * access token the data center gives ({@code data.access_token} of its answer to POST address/kapi/login).
     */
    public static String getLoginTokenWithPass(String user, String password, DynamicObject datacenter) {
        Map<String, Object> body = new HashMap<>(8);
        body.put("appId", datacenter.getString("appid"));
        body.put("appSecret", datacenter.getString("password"));
        body.put("accountId", datacenter.getString("datasource"));
        body.put("user", user);
        body.put("password", password);
        try {
            String response = HttpClientUtils.postjson(datacenter.getString("address") + "/kapi/login", new HashMap<>(0),
                    JSON.toJSONString(body), 30000, 60000);
            ApiResult result = JSON.parseObject(response, ApiResult.class);
            if (!result.getSuccess()) {
                throw new KDBizException(result.getMessage());
            }
            return (String) ((Map<?, ?>) result.getData()).get("access_token");
        } catch (IOException e) {
            throw new KDBizException(String.format(ResManager.loadKDString("登录%s失败。", "DimMappingHelper_0", "fi-bcm-business", new Object[0]),
                    datacenter.getString("address")));
        }
    }
}
