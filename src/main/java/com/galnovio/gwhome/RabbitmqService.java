package com.galnovio.gwhome;

/**
 * The push service under the name it stops and restarts itself by: the app package plus
 * ".RabbitmqService".
 */
public class RabbitmqService extends com.galnovio.wonderfie.apn.rabbitmq.RabbitmqService {
}
