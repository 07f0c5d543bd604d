package com.galrero.pbmobile.utils;

public abstract class PbMsgPreProcessor$$CC {
    /**
     * Returns obj as a PbMsgPreProcessor when it implements that type. Returns null for null or
     * any other type.
     */
    public static PbMsgPreProcessor checkObject$$STATIC$$(Object obj) {
        if (null == obj) return null;
        //noinspection UnnecessaryLocalVariable
        PbMsgPreProcessor processor = obj instanceof PbMsgPreProcessor ? (PbMsgPreProcessor) obj : null;
        return processor;
    }
}
