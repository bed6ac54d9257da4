package cn.jaldero.util;

/**
 * 查询脚本中的 VmUtils
 */
public class VmBaseUtil {
}
