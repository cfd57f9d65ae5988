/*
 * Decodes fixed-layout identity-card byte records into a map of named string fields. Each field is
 * a run of two-byte units that extract turns into characters and trims, and extractIDInfo and
 * extractFPRIDInfo each read one layout at fixed byte offsets and store the results under
 * "ID_"-prefixed keys. Gender and nation codes become labels through lookup maps: static tables
 * filled once at class load serve the first layout, and local tables rebuilt on every call serve
 * the second. Neither parser writes shared state, so they can be called in any order.
 */
package com.renletro.integrationterminallibrary.utils.protocols;

import com.renletro.util.PacketUtil;

import java.util.HashMap;
import java.util.Map;

public class IDInfoUtil {

    /**
     * Keys are two-character strings "01" to "57" plus "98", matching the 4-byte nation field that
     * extractIDInfo decodes into two characters; the map is only read after the static initializer
     * fills it.
     */
    private static Map<String, String> NATION_MAP = new HashMap<String, String>();
    /**
     * Keys are single-character codes, matching a 2-byte gender field that decodes to exactly one
     * character.
     */
    private static Map<String, String> GENDER_MAP = new HashMap<String, String>();

    static {
        NATION_MAP.put("01", "汉族");
        NATION_MAP.put("02", "蒙古族");
        NATION_MAP.put("03", "回族");
        NATION_MAP.put("04", "藏族");
        NATION_MAP.put("05", "维吾尔族");
        NATION_MAP.put("06", "苗族");
        NATION_MAP.put("07", "彝族");
        NATION_MAP.put("08", "壮族");
        NATION_MAP.put("09", "布依族");
        NATION_MAP.put("10", "朝鲜族");
        NATION_MAP.put("11", "满族");
        NATION_MAP.put("12", "侗族");
        NATION_MAP.put("13", "瑶族");
        NATION_MAP.put("14", "白族");
        NATION_MAP.put("15", "土家族");
        NATION_MAP.put("16", "哈尼族");
        NATION_MAP.put("17", "哈萨克族");
        NATION_MAP.put("18", "傣族");
        NATION_MAP.put("19", "黎族");
        NATION_MAP.put("20", "傈僳族");
        NATION_MAP.put("21", "佤族");
        NATION_MAP.put("22", "畲族");
        NATION_MAP.put("23", "高山族");
        NATION_MAP.put("24", "拉祜族");
        NATION_MAP.put("25", "水族");
        NATION_MAP.put("26", "东乡族");
        NATION_MAP.put("27", "纳西族");
        NATION_MAP.put("28", "景颇族");
        NATION_MAP.put("29", "柯尔克孜族");
        NATION_MAP.put("30", "土族");
        NATION_MAP.put("31", "达斡尔族");
        NATION_MAP.put("32", "仫佬族");
        NATION_MAP.put("33", "羌族");
        NATION_MAP.put("34", "布朗族");
        NATION_MAP.put("35", "撒拉族");
        NATION_MAP.put("36", "毛南族");
        NATION_MAP.put("37", "仡佬族");
        NATION_MAP.put("38", "锡伯族");
        NATION_MAP.put("39", "阿昌族");
        NATION_MAP.put("40", "普米族");
        NATION_MAP.put("41", "塔吉克族");
        NATION_MAP.put("42", "怒族");
        NATION_MAP.put("43", "乌孜别克族");
        NATION_MAP.put("44", "俄罗斯族");
        NATION_MAP.put("45", "鄂温克族");
        NATION_MAP.put("46", "德昂族");
        NATION_MAP.put("47", "保安族");
        NATION_MAP.put("48", "裕固族");
        NATION_MAP.put("49", "京族");
        NATION_MAP.put("50", "塔塔尔族");
        NATION_MAP.put("51", "独龙族");
        NATION_MAP.put("52", "鄂伦春族");
        NATION_MAP.put("53", "赫哲族");
        NATION_MAP.put("54", "门巴族");
        NATION_MAP.put("55", "珞巴族");
        NATION_MAP.put("56", "基诺族");
        NATION_MAP.put("57", "其它");
        NATION_MAP.put("98", "外国人入籍");

        GENDER_MAP.put("0", "未知");
        GENDER_MAP.put("1", "男");
        GENDER_MAP.put("2", "女");
        GENDER_MAP.put("9", "未说明");
    }

    // 每两个字节解码为一个字符
    public static String extract(byte[] data, int offset, int length) {

        // Each pass appends one character, so the result has length/2 characters before trimming
        // when length is even.
        String tmp = "";
        // Steps two bytes per character over bytes offset to offset+length-1; for example offset
        // 52 and length 70 read bytes 52 through 121 and produce 35 characters.
        for (int i = offset; i < offset + length; i = i + 2) {
            // PacketUtil.bytesToInt turns each byte pair into one int, and the cast to char keeps
            // only its low 16 bits.
            tmp += (char) PacketUtil.bytesToInt(false, i, 2, data);
        }
        // trim removes leading and trailing characters at or below U+0020, so space or zero-unit
        // padding at a field's end is stripped, and an all-padding field returns an empty string.
        return tmp.trim();
    }

    private static byte[] pack(String value, int length) {

        return new byte[length];
    }

    /**
     * Fills the caller's map in place, or a new one when it is null, and returns it; existing
     * entries with the same keys are overwritten, and data must hold at least 256 bytes because
     * the fields run contiguously up to that offset.
     */
    public static Map<String, String> extractIDInfo(byte data[], Map<String, String> map) {

        // A null map is replaced so the method can always return a usable map; the caller's
        // reference is not updated, so the return value must be used.
        if (map == null) {
            map = new HashMap<String, String>();
        }

        // The name field is 30 bytes, giving up to 15 characters.
        map.put("ID_NAME", extract(data, 0, 30));
        String tmp = "";
        // The gender field decodes to one character; for example "1" is looked up in GENDER_MAP,
        // and a code with no entry stores null as the gender name.
        tmp = extract(data, 30, 2);
        map.put("ID_GENDER_CODE", tmp);
        map.put("ID_GENDER_NAME", GENDER_MAP.get(tmp));
        // The nation field decodes to two characters such as "01", which NATION_MAP turns into a
        // label; a code such as "99" with no entry stores null.
        tmp = extract(data, 32, 4);
        map.put("ID_NATION_CODE", tmp);
        map.put("ID_NATION_NAME", NATION_MAP.get(tmp));

        // Birthday spans 16 bytes, so eight characters.
        map.put("ID_BIRTHDAY", extract(data, 36, 16).trim());
        // Address spans 70 bytes, so up to 35 characters.
        map.put("ID_ADDRESS", extract(data, 52, 70).trim());
        // The ID number spans 36 bytes, so 18 characters.
        tmp = extract(data, 122, 36);
        map.put("ID_NUMBER", tmp);
        // The issuing organisation spans 30 bytes, so up to 15 characters.
        tmp = extract(data, 158, 30);
        map.put("ID_ASSIGN_ORG", tmp);

        // Validity start and end each span 16 bytes, so eight characters, at offsets 188 and 204.
        tmp = extract(data, 188, 16);
        map.put("ID_VALID_FROM", tmp);

        tmp = extract(data, 204, 16);
        map.put("ID_VALID_TO", tmp);
        // The last field ends at byte 256; the widths 30+2+4+16+70+36+30+16+16+36 add up to that
        // total.
        tmp = extract(data, 220, 36);
        map.put("ID_ADDRESS_NEW", tmp);
        return map;
    }

    /**
     * 解析外国人永久居留身份证
     */
    public static Map<String, String> extractFPRIDInfo(byte[] data, Map<String, String> map) {
        // This local table holds the same four gender codes as the static one and is the one this
        // method uses; both local tables are rebuilt on every call.
        Map<String, String> GENDER_MAP = new HashMap<String, String>();
        GENDER_MAP.put("0", "未知");
        GENDER_MAP.put("1", "男");
        GENDER_MAP.put("2", "女");
        GENDER_MAP.put("9", "未说明");
        // Keys are three-letter codes matched against the three-character nation field decoded at
        // offset 152; a key put a second time just replaces its entry.
        Map<String, String> NATIONMAP = new HashMap<>();
        NATIONMAP.put("ABW", "阿鲁巴");
        NATIONMAP.put("AFG", "阿富汗");
        NATIONMAP.put("AGO", "安哥拉");
        NATIONMAP.put("AIA", "安圭拉");
        NATIONMAP.put("ALB", "阿尔巴尼亚");
        NATIONMAP.put("AND", "安道尔");
        NATIONMAP.put("ANT", "荷属安的列斯");
        NATIONMAP.put("ARE", "阿联酋");
        NATIONMAP.put("ARG", "阿根廷");
        NATIONMAP.put("ARM", "亚美尼亚");
        NATIONMAP.put("ASM", "美属萨摩亚");
        NATIONMAP.put("ATA", "南极洲");
        NATIONMAP.put("ATF", "法属南部领土");
        NATIONMAP.put("ATG", "安提瓜和巴布达");
        NATIONMAP.put("AUS", "澳大利亚");
        NATIONMAP.put("AUT", "奥地利");
        NATIONMAP.put("AZE", "阿塞拜疆");
        NATIONMAP.put("BDI", "布隆迪");
        NATIONMAP.put("BEL", "比利时");
        NATIONMAP.put("BEN", "贝宁");
        NATIONMAP.put("BFA", "布基纳法索");
        NATIONMAP.put("BGD", "孟加拉国");
        NATIONMAP.put("BGR", "保加利亚");
        NATIONMAP.put("BHR", "巴林");
        NATIONMAP.put("BHS", "巴哈马");
        NATIONMAP.put("BIH", "波斯尼亚和黑塞哥维那");
        NATIONMAP.put("BLR", "白俄罗斯");
        NATIONMAP.put("BLZ", "伯利兹");
        NATIONMAP.put("BMU", "百幕大");
        NATIONMAP.put("BOL", "玻利维亚");
        NATIONMAP.put("BRA", "巴西");
        NATIONMAP.put("BRB", "巴巴多斯");
        NATIONMAP.put("BRN", "文莱");
        NATIONMAP.put("BTN", "不丹");
        NATIONMAP.put("BVT", "布维岛");
        NATIONMAP.put("BWA", "博茨瓦纳");
        NATIONMAP.put("CAF", "中非");
        NATIONMAP.put("CAN", "加拿大");
        NATIONMAP.put("CCK", "科科斯群岛");
        NATIONMAP.put("CHE", "瑞士");
        NATIONMAP.put("CHL", "智利");
        NATIONMAP.put("CHN", "中国");
        NATIONMAP.put("CIV", "科特迪瓦");
        NATIONMAP.put("CMR", "喀麦隆");
        NATIONMAP.put("CGO", "刚果共和国");
        NATIONMAP.put("CHA", "乍得");
        NATIONMAP.put("CHI", "智利");
        NATIONMAP.put("CHN", "中国");
        NATIONMAP.put("CIV", "科特迪瓦");
        NATIONMAP.put("CMR", "喀麦隆");
        NATIONMAP.put("COD", "刚果民主共和国");
        NATIONMAP.put("COK", "库克群岛");
        NATIONMAP.put("COL", "哥伦比亚");
        NATIONMAP.put("COM", "科摩罗");
        NATIONMAP.put("CPV", "佛得角");
        NATIONMAP.put("CRC", "哥斯达黎加");
        NATIONMAP.put("CRO", "克罗地亚");
        NATIONMAP.put("CUB", "古巴");
        NATIONMAP.put("CYP", "塞浦路斯");
        NATIONMAP.put("CZE", "捷克");
        NATIONMAP.put("DEN", "丹麦");
        NATIONMAP.put("DJI", "吉布提");
        NATIONMAP.put("DMA", "多米尼克");
        NATIONMAP.put("DOM", "多米尼加");
        NATIONMAP.put("ECU", "厄瓜多尔");
        NATIONMAP.put("EGY", "埃及");
        NATIONMAP.put("ERI", "厄立特里亚");
        NATIONMAP.put("ESA", "萨尔瓦多");
        NATIONMAP.put("ESP", "西班牙");
        NATIONMAP.put("EST", "爱沙尼亚");
        NATIONMAP.put("ETH", "埃塞俄比亚");
        NATIONMAP.put("FIJ", "斐济");
        NATIONMAP.put("FIN", "芬兰");
        NATIONMAP.put("FRA", "法国");
        NATIONMAP.put("FSM", "密克罗尼西亚");
        NATIONMAP.put("GAB", "加蓬");
        NATIONMAP.put("GAM", "冈比亚");
        NATIONMAP.put("GBR", "英国");
        NATIONMAP.put("GBS", "几内亚比绍");
        NATIONMAP.put("GEO", "格鲁吉亚");
        NATIONMAP.put("GEQ", "赤道几内亚");
        NATIONMAP.put("GER", "德国");
        NATIONMAP.put("GHA", "加纳");
        NATIONMAP.put("GRE", "希腊");
        NATIONMAP.put("GRN", "格林纳达");
        NATIONMAP.put("GUA", "危地马拉");
        NATIONMAP.put("GUI", "几内亚");
        NATIONMAP.put("GUM", "关岛(美)");
        NATIONMAP.put("GUY", "圭亚那");
        NATIONMAP.put("HAI", "海地");
        NATIONMAP.put("HKG", "中国香港");
        NATIONMAP.put("HON", "洪都拉斯");
        NATIONMAP.put("HUN", "匈牙利");
        NATIONMAP.put("INA", "印度尼西亚");
        NATIONMAP.put("IND", "印度");
        NATIONMAP.put("IRI", "伊朗");
        NATIONMAP.put("IRL", "爱尔兰");
        NATIONMAP.put("IRQ", "伊拉克");
        NATIONMAP.put("ISL", "冰岛");
        NATIONMAP.put("ISR", "以色列");
        NATIONMAP.put("ISV", "美属维尔京群岛");
        NATIONMAP.put("ITA", "意大利");
        NATIONMAP.put("IVB", "英属维尔京群岛");
        NATIONMAP.put("JAM", "牙买加");
        NATIONMAP.put("JOR", "约旦");
        NATIONMAP.put("JPN", "日本");
        NATIONMAP.put("KAZ", "哈萨克斯坦");
        NATIONMAP.put("KEN", "肯尼亚");
        NATIONMAP.put("KGZ", "吉尔吉斯斯坦");
        NATIONMAP.put("KIR", "基里巴斯");
        NATIONMAP.put("KOR", "韩国");
        NATIONMAP.put("KSA", "沙特阿拉伯");
        NATIONMAP.put("KUW", "科威特");
        NATIONMAP.put("LAO", "老挝");
        NATIONMAP.put("LAT", "拉脱维亚");
        NATIONMAP.put("LBA", "利比亚");
        NATIONMAP.put("LBR", "利比里亚");
        NATIONMAP.put("LCA", "圣卢西亚");
        NATIONMAP.put("LES", "莱索托");
        NATIONMAP.put("LIB", "黎巴嫩");
        NATIONMAP.put("LIE", "列支敦士登");
        NATIONMAP.put("LTU", "立陶宛");
        NATIONMAP.put("LUX", "卢森堡");
        NATIONMAP.put("MAD", "马达加斯加");
        NATIONMAP.put("MAR", "摩洛哥");
        NATIONMAP.put("MAS", "马来西亚");
        NATIONMAP.put("MAW", "马拉维");
        NATIONMAP.put("MDA", "摩尔多瓦");
        NATIONMAP.put("MDV", "马尔代夫");
        NATIONMAP.put("MEX", "墨西哥");
        NATIONMAP.put("MGL", "蒙古");
        NATIONMAP.put("MHL", "马绍尔群岛");
        NATIONMAP.put("MKD", "马其顿");
        NATIONMAP.put("MLI", "马里");
        NATIONMAP.put("MLT", "马耳他");
        NATIONMAP.put("MNE", "黑山");
        NATIONMAP.put("MON", "摩纳哥");
        NATIONMAP.put("MOZ", "莫桑比克");
        NATIONMAP.put("MRI", "毛里求斯");
        NATIONMAP.put("MTN", "毛里塔尼亚");
        NATIONMAP.put("MYA", "缅甸");
        NATIONMAP.put("NAM", "纳米比亚");
        NATIONMAP.put("NCA", "尼加拉瓜");
        NATIONMAP.put("NED", "荷兰");
        NATIONMAP.put("NEP", "尼泊尔");
        NATIONMAP.put("NGR", "尼日利亚");
        NATIONMAP.put("NIG", "尼日尔");
        NATIONMAP.put("NOR", "挪威");
        NATIONMAP.put("NRU", "瑙鲁");
        NATIONMAP.put("NZL", "新西兰");
        NATIONMAP.put("OMA", "阿曼");
        NATIONMAP.put("PAK", "巴基斯坦");
        NATIONMAP.put("PAN", "巴拿马");
        NATIONMAP.put("PAR", "巴拉圭");
        NATIONMAP.put("PER", "秘鲁");
        NATIONMAP.put("PHI", "菲律宾");
        NATIONMAP.put("PLE", "巴勒斯坦");
        NATIONMAP.put("PLW", "帕劳");
        NATIONMAP.put("PNG", "巴布亚新几内亚");
        NATIONMAP.put("POL", "波兰");
        NATIONMAP.put("POR", "葡萄牙");
        NATIONMAP.put("PRK", "朝鲜");
        NATIONMAP.put("PUR", "波多黎各(美)");
        NATIONMAP.put("QAT", "卡塔尔");
        NATIONMAP.put("ROM", "罗马尼亚");
        NATIONMAP.put("RSA", "南非");
        NATIONMAP.put("RUS", "俄罗斯");
        NATIONMAP.put("RWA", "卢旺达");
        NATIONMAP.put("SAM", "萨摩亚");
        NATIONMAP.put("SEN", "塞内加尔");
        NATIONMAP.put("SEY", "塞舌尔");
        NATIONMAP.put("SIN", "新加坡");
        NATIONMAP.put("SKN", "圣基茨和尼维斯");
        NATIONMAP.put("SLE", "塞拉利昂");
        NATIONMAP.put("SLO", "斯洛文尼亚");
        NATIONMAP.put("SMR", "圣马力诺");
        NATIONMAP.put("SOL", "所罗门群岛");
        NATIONMAP.put("SOM", "索马里");
        NATIONMAP.put("SRB", "塞尔维亚");
        NATIONMAP.put("SRI", "斯里兰卡");
        NATIONMAP.put("STP", "圣多美和普林西比");
        NATIONMAP.put("SUD", "苏丹");
        NATIONMAP.put("SUI", "瑞士");
        NATIONMAP.put("SUR", "苏里南");
        NATIONMAP.put("SVK", "斯洛伐克");
        NATIONMAP.put("SWE", "瑞典");
        NATIONMAP.put("SWZ", "斯威士兰");
        NATIONMAP.put("SYR", "叙利亚");
        NATIONMAP.put("TAN", "坦桑尼亚");
        NATIONMAP.put("TGA", "汤加");
        NATIONMAP.put("THA", "泰国");
        NATIONMAP.put("TJK", "塔吉克斯坦");
        NATIONMAP.put("TKM", "土库曼斯坦");
        NATIONMAP.put("TLS", "东帝汶");
        NATIONMAP.put("TOG", "多哥");
        NATIONMAP.put("TPE", "中华台北");
        NATIONMAP.put("TRI", "特立尼达和多巴哥");
        NATIONMAP.put("TUN", "突尼斯");
        NATIONMAP.put("TUR", "土耳其");
        NATIONMAP.put("TUV", "图瓦卢");
        NATIONMAP.put("UAE", "阿联酋");
        NATIONMAP.put("UGA", "乌干达");
        NATIONMAP.put("UKR", "乌克兰");
        NATIONMAP.put("URU", "乌拉圭");
        NATIONMAP.put("USA", "美国");
        NATIONMAP.put("UZB", "乌兹别克斯坦");
        NATIONMAP.put("VAN", "瓦努阿图");
        NATIONMAP.put("VEN", "委内瑞拉");
        NATIONMAP.put("VIE", "越南");
        NATIONMAP.put("VIN", "圣文森特和格林纳丁斯");
        NATIONMAP.put("YEM", "也门");
        NATIONMAP.put("ZAM", "赞比亚");

        // As in extractIDInfo, a null map is replaced by a new one, so callers must use the
        // returned map.
        if (map == null) {
            map = new HashMap<String,String>();
        }
        // This layout gives the name 120 bytes, so up to 60 characters, four times the width used
        // in extractIDInfo.
        map.put("ID_NAME", extract(data, 0, 120));
        String tmp = "";
        // Gender sits at offset 120 and decodes to one character, looked up in the local gender
        // table.
        tmp = extract(data, 120, 2);
        map.put("ID_GENDER_CODE", tmp);
        map.put("ID_GENDER_NAME", GENDER_MAP.get(tmp));
        // The ID number follows gender directly here, 30 bytes or up to 15 characters, unlike its
        // offset 122 and 18-character width in the other layout.
        tmp = extract(data, 122, 30);
        map.put("ID_NUMBER", tmp);
        // Six bytes give three characters, for example "CHN", which NATIONMAP maps to a label or
        // to null when the code has no entry.
        tmp = extract(data, 152, 6);
        map.put("ID_NATION_CODE", tmp);
        map.put("ID_NATION_NAME", NATIONMAP.get(tmp));
        // A second name field of 30 bytes, up to 15 characters, is stored under a key that only
        // this method writes.
        map.put("ID_CHINESE_NAME", extract(data, 158, 30).trim());
        // Validity start and end use the same offsets, 188 and 204, and widths as in
        // extractIDInfo, so these two keys are filled from the same byte ranges in both layouts.
        tmp = extract(data, 188, 16);
        map.put("ID_VALID_FROM", tmp);
        tmp = extract(data, 204, 16);
        map.put("ID_VALID_TO", tmp);
        // Birthday comes after the validity dates in this layout, 16 bytes or eight characters.
        map.put("ID_BIRTHDAY", extract(data, 220, 16).trim());
        // The version field is 4 bytes, two characters.
        map.put("ID_VERSION", extract(data, 236, 4).trim());
        // The issuing organisation field here is only 8 bytes, four characters.
        tmp = extract(data, 240, 8);
        map.put("ID_ASSIGN_ORG", tmp);
        // Card type is one character read from bytes 248 and 249, so this layout needs at least
        // 250 bytes of data; ID_CARD_TYPE and ID_VERSION are written only by this method.
        tmp = extract(data, 248, 2);
        map.put("ID_CARD_TYPE", tmp);
        return map;
    }

}
