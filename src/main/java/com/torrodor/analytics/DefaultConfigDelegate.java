package com.torrodor.analytics;

/**
 * 默认的配置类
 */
public final class DefaultConfigDelegate
{

}
