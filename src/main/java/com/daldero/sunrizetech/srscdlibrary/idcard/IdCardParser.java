/*
 * Splits fixed-width identity document records, as returned by a card reader, into maps of named
 * string fields. Each parse method reads its fields at fixed character offsets through substr,
 * which trims each slice and turns any out-of-range or null read into an empty string, so a short
 * record yields empty trailing fields rather than an exception. Gender and nation codes are also
 * translated to display names. parseIdCard uses the two static tables filled once at class load,
 * while the other two methods build their own lookup maps on every call. All methods are static
 * and keep no state between calls.
 */
package com.daldero.sunrizetech.srscdlibrary.idcard;

import java.util.HashMap;
import java.util.Map;

/**
 * 身份证阅读器返回的字符串解析器
 */
public final class IdCardParser {

    /**
     * Maps two-digit nation codes to names, is filled in the static block and is read only by
     * parseIdCard. A code not in the table makes get return null, and that null is stored as the
     * name value.
     */
    private static Map<String, String> nationNames = new HashMap<>();
    /**
     * Maps one-digit gender codes to names and is also used only by parseIdCard; the other methods
     * keep identical local copies.
     */
    private static Map<String, String> genderNames = new HashMap<>();

    static {
        nationNames.put("01", "汉族");
        nationNames.put("02", "蒙古族");
        nationNames.put("03", "回族");
        nationNames.put("04", "藏族");
        nationNames.put("05", "维吾尔族");
        nationNames.put("06", "苗族");
        nationNames.put("07", "彝族");
        nationNames.put("08", "壮族");
        nationNames.put("09", "布依族");
        nationNames.put("10", "朝鲜族");
        nationNames.put("11", "满族");
        nationNames.put("12", "侗族");
        nationNames.put("13", "瑶族");
        nationNames.put("14", "白族");
        nationNames.put("15", "土家族");
        nationNames.put("16", "哈尼族");
        nationNames.put("17", "哈萨克族");
        nationNames.put("18", "傣族");
        nationNames.put("19", "黎族");
        nationNames.put("20", "傈僳族");
        nationNames.put("21", "佤族");
        nationNames.put("22", "畲族");
        nationNames.put("23", "高山族");
        nationNames.put("24", "拉祜族");
        nationNames.put("25", "水族");
        nationNames.put("26", "东乡族");
        nationNames.put("27", "纳西族");
        nationNames.put("28", "景颇族");
        nationNames.put("29", "柯尔克孜族");
        nationNames.put("30", "土族");
        nationNames.put("31", "达斡尔族");
        nationNames.put("32", "仫佬族");
        nationNames.put("33", "羌族");
        nationNames.put("34", "布朗族");
        nationNames.put("35", "撒拉族");
        nationNames.put("36", "毛南族");
        nationNames.put("37", "仡佬族");
        nationNames.put("38", "锡伯族");
        nationNames.put("39", "阿昌族");
        nationNames.put("40", "普米族");
        nationNames.put("41", "塔吉克族");
        nationNames.put("42", "怒族");
        nationNames.put("43", "乌孜别克族");
        nationNames.put("44", "俄罗斯族");
        nationNames.put("45", "鄂温克族");
        nationNames.put("46", "德昂族");
        nationNames.put("47", "保安族");
        nationNames.put("48", "裕固族");
        nationNames.put("49", "京族");
        nationNames.put("50", "塔塔尔族");
        nationNames.put("51", "独龙族");
        nationNames.put("52", "鄂伦春族");
        nationNames.put("53", "赫哲族");
        nationNames.put("54", "门巴族");
        nationNames.put("55", "珞巴族");
        nationNames.put("56", "基诺族");
        // Codes 57 and 97 map to the same name, so the name alone cannot tell them apart; keep
        // ID_NATION_CODE when the distinction matters.
        nationNames.put("57", "其它");
        nationNames.put("59", "穿青人");
        nationNames.put("97", "其它");
        nationNames.put("98", "外国人入籍");

        genderNames.put("0", "未知");
        genderNames.put("1", "男");
        genderNames.put("2", "女");
        genderNames.put("9", "未说明");
    }

    /**
     * Returns the len characters starting at index st, trimmed. Any exception from substring, such
     * as a null s or st + len past the end, is swallowed and gives an empty string. A field cut
     * short by the end of the record therefore comes back empty, not partial: substr("ABC", 1, 5)
     * returns "" while substr("ABC", 1, 2) returns "BC".
     */
    public static String substr(String s, int st, int len) {
        String tmp = "";
        try {
            tmp = s.substring(st, st + len);
        } catch (Exception ignored) { }
        // Trim runs on every result, so padded fixed-width fields come back without surrounding
        // spaces and callers need not trim again.
        return tmp.trim();
    }

    /**
     * 解析二代身份证
     * @param idCardStr 身份证信息字符串
     * @return 信息map
     */
    public static Map<String, String> parseIdCard(String idCardStr) {

        // Layout as start/length: ID_NAME 0/15, gender 15/1, nation 16/2, ID_BIRTHDAY 18/8,
        // ID_ADDRESS 26/35, ID_NUMBER 61/18, ID_ASSIGN_ORG 79/15, ID_VALID_FROM 94/8 and
        // ID_VALID_TO 102/8. The base record is 110 characters, optionally followed by one more
        // block.
        Map<String, String> result = new HashMap<>();

        // Every key except ID_ADDRESS_NEW is always put, even when its slice is empty, so callers
        // see "" rather than a missing key.
        result.put("ID_NAME", substr(idCardStr, 0, 15));

        String tmpStr = substr(idCardStr,  15, 1);
        result.put("ID_GENDER_CODE", tmpStr);
        // A gender code outside 0, 1, 2 and 9, or an empty one from a short record, leaves
        // ID_GENDER_NAME null.
        result.put("ID_GENDER_NAME", genderNames.get(tmpStr));

        // Lookup is by the exact trimmed slice, so a code written as " 1" trims to "1" and misses
        // the key "01", giving a null name.
        tmpStr = substr(idCardStr,  16, 2);
        result.put("ID_NATION_CODE", tmpStr);
        result.put("ID_NATION_NAME", nationNames.get(tmpStr));

        result.put("ID_BIRTHDAY", substr(idCardStr, 18, 8).trim());
        result.put("ID_ADDRESS", substr(idCardStr, 26, 35).trim());
        result.put("ID_NUMBER", substr(idCardStr, 61, 18));
        result.put("ID_ASSIGN_ORG", substr(idCardStr, 79, 15));
        result.put("ID_VALID_FROM", substr(idCardStr, 94, 8));
        result.put("ID_VALID_TO", substr(idCardStr, 102, 8));

        // The extra block is only read when the record runs past the 110-character base layout,
        // and substr returns it whole or not at all. A 120-character record gets an empty
        // ID_ADDRESS_NEW, while a 128-character one gets characters 110 to 127. A null idCardStr
        // reaches this length call and throws NullPointerException, even though every substr above
        // returned empty.
        if (idCardStr.length() > 110) {
            result.put("ID_ADDRESS_NEW", substr(idCardStr, 110, 18));
        }

        // A new HashMap is built and returned on each call, so the caller owns it.
        return result;
    }

    /**
     * 解析带三位国籍代码的证件信息
     * @param idCardStr 信息字符串
     * @return 信息map
     */
    public static Map<String, String> parseTravelPermit(String idCardStr) {

        // These lookup maps are rebuilt on each call and are separate from the static tables.
        // Nation codes here are three letters rather than the two digits parseIdCard uses.
        Map<String, String> genderName = new HashMap<>();
        Map<String, String> nationName = new HashMap<>();

        genderName.put("0", "未知");
        genderName.put("1", "男");
        genderName.put("2", "女");
        genderName.put("9", "未说明");

        nationName.put("ABW", "阿鲁巴");
        nationName.put("AFG", "阿富汗");
        nationName.put("AGO", "安哥拉");
        nationName.put("AIA", "安圭拉");
        nationName.put("ALB", "阿尔巴尼亚");
        nationName.put("AND", "安道尔");
        nationName.put("ANT", "荷属安的列斯");
        nationName.put("ARE", "阿联酋");
        nationName.put("ARG", "阿根廷");
        nationName.put("ARM", "亚美尼亚");
        nationName.put("ASM", "美属萨摩亚");
        nationName.put("ATA", "南极洲");
        nationName.put("ATF", "法属南部领土");
        nationName.put("ATG", "安提瓜和巴布达");
        nationName.put("AUS", "澳大利亚");
        nationName.put("AUT", "奥地利");
        nationName.put("AZE", "阿塞拜疆");
        nationName.put("BDI", "布隆迪");
        nationName.put("BEL", "比利时");
        nationName.put("BEN", "贝宁");
        nationName.put("BFA", "布基纳法索");
        nationName.put("BGD", "孟加拉国");
        nationName.put("BGR", "保加利亚");
        nationName.put("BHR", "巴林");
        nationName.put("BHS", "巴哈马");
        nationName.put("BIH", "波斯尼亚和黑塞哥维那");
        nationName.put("BLR", "白俄罗斯");
        nationName.put("BLZ", "伯利兹");
        nationName.put("BMU", "百幕大");
        nationName.put("BOL", "玻利维亚");
        nationName.put("BRA", "巴西");
        nationName.put("BRB", "巴巴多斯");
        nationName.put("BRN", "文莱");
        nationName.put("BTN", "不丹");
        nationName.put("BVT", "布维岛");
        nationName.put("BWA", "博茨瓦纳");
        nationName.put("CAF", "中非");
        nationName.put("CAN", "加拿大");
        nationName.put("CCK", "科科斯群岛");
        nationName.put("CHE", "瑞士");
        nationName.put("CHL", "智利");
        nationName.put("CHN", "中国");
        nationName.put("CIV", "科特迪瓦");
        nationName.put("CMR", "喀麦隆");
        nationName.put("CGO", "刚果共和国");
        nationName.put("CHA", "乍得");
        nationName.put("CHI", "智利");
        nationName.put("CHN", "中国");
        nationName.put("CIV", "科特迪瓦");
        nationName.put("CMR", "喀麦隆");
        nationName.put("COD", "刚果民主共和国");
        nationName.put("COK", "库克群岛");
        nationName.put("COL", "哥伦比亚");
        nationName.put("COM", "科摩罗");
        nationName.put("CPV", "佛得角");
        nationName.put("CRC", "哥斯达黎加");
        nationName.put("CRO", "克罗地亚");
        nationName.put("CUB", "古巴");
        nationName.put("CYP", "塞浦路斯");
        nationName.put("CZE", "捷克");
        nationName.put("DEN", "丹麦");
        nationName.put("DJI", "吉布提");
        nationName.put("DMA", "多米尼克");
        nationName.put("DOM", "多米尼加");
        nationName.put("ECU", "厄瓜多尔");
        nationName.put("EGY", "埃及");
        nationName.put("ERI", "厄立特里亚");
        nationName.put("ESA", "萨尔瓦多");
        nationName.put("ESP", "西班牙");
        nationName.put("EST", "爱沙尼亚");
        nationName.put("ETH", "埃塞俄比亚");
        nationName.put("FIJ", "斐济");
        nationName.put("FIN", "芬兰");
        nationName.put("FRA", "法国");
        nationName.put("FSM", "密克罗尼西亚");
        nationName.put("GAB", "加蓬");
        nationName.put("GAM", "冈比亚");
        nationName.put("GBR", "英国");
        nationName.put("GBS", "几内亚比绍");
        nationName.put("GEO", "格鲁吉亚");
        nationName.put("GEQ", "赤道几内亚");
        nationName.put("GER", "德国");
        nationName.put("GHA", "加纳");
        nationName.put("GRE", "希腊");
        nationName.put("GRN", "格林纳达");
        nationName.put("GUA", "危地马拉");
        nationName.put("GUI", "几内亚");
        nationName.put("GUM", "关岛(美)");
        nationName.put("GUY", "圭亚那");
        nationName.put("HAI", "海地");
        nationName.put("HKG", "中国香港");
        nationName.put("HON", "洪都拉斯");
        nationName.put("HUN", "匈牙利");
        nationName.put("INA", "印度尼西亚");
        nationName.put("IND", "印度");
        nationName.put("IRI", "伊朗");
        nationName.put("IRL", "爱尔兰");
        nationName.put("IRQ", "伊拉克");
        nationName.put("ISL", "冰岛");
        nationName.put("ISR", "以色列");
        nationName.put("ISV", "美属维尔京群岛");
        nationName.put("ITA", "意大利");
        nationName.put("IVB", "英属维尔京群岛");
        nationName.put("JAM", "牙买加");
        nationName.put("JOR", "约旦");
        nationName.put("JPN", "日本");
        nationName.put("KAZ", "哈萨克斯坦");
        nationName.put("KEN", "肯尼亚");
        nationName.put("KGZ", "吉尔吉斯斯坦");
        nationName.put("KIR", "基里巴斯");
        nationName.put("KOR", "韩国");
        nationName.put("KSA", "沙特阿拉伯");
        nationName.put("KUW", "科威特");
        nationName.put("LAO", "老挝");
        nationName.put("LAT", "拉脱维亚");
        nationName.put("LBA", "利比亚");
        nationName.put("LBR", "利比里亚");
        nationName.put("LCA", "圣卢西亚");
        nationName.put("LES", "莱索托");
        nationName.put("LIB", "黎巴嫩");
        nationName.put("LIE", "列支敦士登");
        nationName.put("LTU", "立陶宛");
        nationName.put("LUX", "卢森堡");
        nationName.put("MAD", "马达加斯加");
        nationName.put("MAR", "摩洛哥");
        nationName.put("MAS", "马来西亚");
        nationName.put("MAW", "马拉维");
        nationName.put("MDA", "摩尔多瓦");
        nationName.put("MDV", "马尔代夫");
        nationName.put("MEX", "墨西哥");
        nationName.put("MGL", "蒙古");
        nationName.put("MHL", "马绍尔群岛");
        nationName.put("MKD", "马其顿");
        nationName.put("MLI", "马里");
        nationName.put("MLT", "马耳他");
        nationName.put("MNE", "黑山");
        nationName.put("MON", "摩纳哥");
        nationName.put("MOZ", "莫桑比克");
        nationName.put("MRI", "毛里求斯");
        nationName.put("MTN", "毛里塔尼亚");
        nationName.put("MYA", "缅甸");
        nationName.put("NAM", "纳米比亚");
        nationName.put("NCA", "尼加拉瓜");
        nationName.put("NED", "荷兰");
        nationName.put("NEP", "尼泊尔");
        nationName.put("NGR", "尼日利亚");
        nationName.put("NIG", "尼日尔");
        nationName.put("NOR", "挪威");
        nationName.put("NRU", "瑙鲁");
        nationName.put("NZL", "新西兰");
        nationName.put("OMA", "阿曼");
        nationName.put("PAK", "巴基斯坦");
        nationName.put("PAN", "巴拿马");
        nationName.put("PAR", "巴拉圭");
        nationName.put("PER", "秘鲁");
        nationName.put("PHI", "菲律宾");
        nationName.put("PLE", "巴勒斯坦");
        nationName.put("PLW", "帕劳");
        nationName.put("PNG", "巴布亚新几内亚");
        nationName.put("POL", "波兰");
        nationName.put("POR", "葡萄牙");
        nationName.put("PRK", "朝鲜");
        nationName.put("PUR", "波多黎各(美)");
        nationName.put("QAT", "卡塔尔");
        nationName.put("ROM", "罗马尼亚");
        nationName.put("RSA", "南非");
        nationName.put("RUS", "俄罗斯");
        nationName.put("RWA", "卢旺达");
        nationName.put("SAM", "萨摩亚");
        nationName.put("SEN", "塞内加尔");
        nationName.put("SEY", "塞舌尔");
        nationName.put("SIN", "新加坡");
        nationName.put("SKN", "圣基茨和尼维斯");
        nationName.put("SLE", "塞拉利昂");
        nationName.put("SLO", "斯洛文尼亚");
        nationName.put("SMR", "圣马力诺");
        nationName.put("SOL", "所罗门群岛");
        nationName.put("SOM", "索马里");
        nationName.put("SRB", "塞尔维亚");
        nationName.put("SRI", "斯里兰卡");
        nationName.put("STP", "圣多美和普林西比");
        nationName.put("SUD", "苏丹");
        nationName.put("SUI", "瑞士");
        nationName.put("SUR", "苏里南");
        nationName.put("SVK", "斯洛伐克");
        nationName.put("SWE", "瑞典");
        nationName.put("SWZ", "斯威士兰");
        nationName.put("SYR", "叙利亚");
        nationName.put("TAN", "坦桑尼亚");
        nationName.put("TGA", "汤加");
        nationName.put("THA", "泰国");
        nationName.put("TJK", "塔吉克斯坦");
        nationName.put("TKM", "土库曼斯坦");
        nationName.put("TLS", "东帝汶");
        nationName.put("TOG", "多哥");
        nationName.put("TPE", "中华台北");
        nationName.put("TRI", "特立尼达和多巴哥");
        nationName.put("TUN", "突尼斯");
        nationName.put("TUR", "土耳其");
        nationName.put("TUV", "图瓦卢");
        nationName.put("UAE", "阿联酋");
        nationName.put("UGA", "乌干达");
        nationName.put("UKR", "乌克兰");
        nationName.put("URU", "乌拉圭");
        nationName.put("USA", "美国");
        nationName.put("UZB", "乌兹别克斯坦");
        nationName.put("VAN", "瓦努阿图");
        nationName.put("VEN", "委内瑞拉");
        nationName.put("VIE", "越南");
        nationName.put("VIN", "圣文森特和格林纳丁斯");
        nationName.put("YEM", "也门");
        nationName.put("ZAM", "赞比亚");

        // Layout as start/length: ID_NAME 0/60, gender 60/1, ID_NUMBER 61/15, nation 76/3,
        // ID_CHINESE_NAME 79/15, ID_VALID_FROM 94/8, ID_VALID_TO 102/8, ID_BIRTHDAY 110/8,
        // ID_VERSION 118/2, ID_ASSIGN_ORG 120/4 and ID_CARD_TYPE 124/1. The last field needs at
        // least 125 characters. A 118-character string, for example, still fills ID_BIRTHDAY but
        // gives empty ID_VERSION, ID_ASSIGN_ORG and ID_CARD_TYPE.
        Map<String, String> result = new HashMap<>();

        result.put("ID_NAME", substr(idCardStr, 0, 60));
        String tmpStr = substr(idCardStr, 60, 1);
        result.put("ID_GENDER_CODE", tmpStr);
        result.put("ID_GENDER_NAME", genderName.get(tmpStr));
        result.put("ID_NUMBER", substr(idCardStr, 61, 15));
        tmpStr = substr(idCardStr, 76, 3);
        result.put("ID_NATION_CODE", tmpStr);
        // A three-letter code missing from the local table stores a null ID_NATION_NAME; the raw
        // code is kept in ID_NATION_CODE either way.
        result.put("ID_NATION_NAME", nationName.get(tmpStr));
        result.put("ID_CHINESE_NAME", substr(idCardStr, 79, 15).trim());
        result.put("ID_VALID_FROM", substr(idCardStr, 94, 8));
        result.put("ID_VALID_TO", substr(idCardStr, 102, 8));
        result.put("ID_BIRTHDAY", substr(idCardStr, 110, 8).trim());
        result.put("ID_VERSION", substr(idCardStr, 118, 2).trim());
        result.put("ID_ASSIGN_ORG", substr(idCardStr, 120, 4));
        result.put("ID_CARD_TYPE", substr(idCardStr, 124, 1));

        return result;

    }

    /**
     * 解析带通行证号码和签发次数的证件信息
     * @param idCardStr 信息字符串
     * @return 信息map
     */
    public static Map<String, String> parseOldIdCard(String idCardStr) {

        // Gender names are rebuilt per call with the same entries as the static table.
        Map<String, String> genderName = new HashMap<>();
        genderName.put("0", "未知");
        genderName.put("1", "男");
        genderName.put("2", "女");
        genderName.put("9", "未说明");

        Map<String, String> result = new HashMap<>();

        // Offsets 0 through 109 follow the same layout as parseIdCard, but no nation fields are
        // stored and no ID_ADDRESS_NEW is read. Instead ID_ACESSNUM 110/9 and ID_SIGNNUM 119/2
        // follow, so a full record is 121 characters.
        result.put("ID_NAME", substr(idCardStr, 0, 15));
        String tmpStr = substr(idCardStr, 15, 1);
        result.put("ID_GENDER_CODE", tmpStr);
        result.put("ID_GENDER_NAME", genderName.get(tmpStr));

        // 民族代码字段被读取但不写入结果
        substr(idCardStr, 16, 2);

        result.put("ID_BIRTHDAY", substr(idCardStr, 18, 8).trim());
        result.put("ID_ADDRESS", substr(idCardStr, 26, 35).trim());
        result.put("ID_NUMBER", substr(idCardStr, 61, 18));
        result.put("ID_ASSIGN_ORG", substr(idCardStr, 79, 15));
        result.put("ID_VALID_FROM", substr(idCardStr, 94, 8));
        result.put("ID_VALID_TO", substr(idCardStr, 102, 8));
        // There is no length check here, unlike parseIdCard. On a 110-character record both
        // trailing fields come back empty. A null input gives a map of empty strings plus a null
        // ID_GENDER_NAME, since the empty gender code has no entry.
        result.put("ID_ACESSNUM", substr(idCardStr, 110, 9));
        result.put("ID_SIGNNUM", substr(idCardStr, 119, 2));

        return result;

    }

}
