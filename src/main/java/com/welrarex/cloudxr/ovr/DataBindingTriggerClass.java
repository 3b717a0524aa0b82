package com.welrarex.cloudxr.ovr;

/**
 * 用于在主 module 中触发 DataBinding 生成 BR 类。
 */
public class DataBindingTriggerClass {
}
