package kd.macc.sca.algox.constants;

/**
 * 单据通用字段
 */
public class BaseBillProp {

}
