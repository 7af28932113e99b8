// Stand-in for the LASF traditional-to-simplified converter, handing on to opencc4j.
package com.lenovo.lasf.util;

import com.github.houbb.opencc4j.util.ZhConverterUtil;

import java.io.IOException;

public class ChineseFan2JianUtil {
    public static String fan2jian(String text) throws IOException {
        return text == null ? null : ZhConverterUtil.toSimple(text);
    }
}
