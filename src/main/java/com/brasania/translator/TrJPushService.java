package com.brasania.translator;

import cn.jpush.android.service.JCommonService;

/**
 * Subclass that only inherits JCommonService behaviour. It adds no logic of its own.
 */
public class TrJPushService extends JCommonService {
}
