package com.dordelia.uprox.consoleunified.domain.p54.constants;

import com.dordelia.uprox.consoleunified.utils.BytesOperations;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps 16-bit device type codes to constants. The codes are sparse, and each id must be unique.
 * The lookup map is filled with put, so a repeated id would let the later constant hide the
 * earlier one.
 */
public enum DeviceTypesCode {
    /**
     * Also the fallback for every code missing from the table, so TYPE_UNKNOWN does not tell code
     * 0 apart from an unmapped code.
     */
    TYPE_UNKNOWN(0x0000),             // - Никакой
    TYPE_FIRST_OR_B053(0x0001),       // - Первый бездновый (по протоколу P53)
    TYPE_LNET01(0x0002),              // - LNET01 (по протоколу P53)
    TYPE_LNET04(0x0003),              // - LNET04 (по протоколу P53)
    TYPE_SKIF(0x0004),                // - СКИФ001 (по протоколу P53)
    TYPE_LCDKBD(0x0005),              // - LCDKBD (по протоколу P53)
    TYPE_LPT(0x0006),                 // - Принтер (по протоколу P53)
    TYPE_B053_2000(0x0007),           // - МАКС2000 (по протоколу P53)
    TYPE_DLK642(0x0008),              // - ДЛК642 (по протоколу TABL)
    TYPE_SKIF002(0x0009),             // - ДЛК644 (по протоколу TABL)
    TYPE_MINIHOST(0x000A),            // - Мини хост ДЛК645 (по протоколу TABL)
    TYPE_DLK642_LITE(0x000B),         // - ДЛК642 LITE (по протоколу TABL)
    TYPE_DLK642_4000(0x000C),         // - РИБ2-642 (по протоколу TABL)
    TYPE_B053_2K_3I(0x000D),          // - МАКС2000-3И (по протоколу TABL)
    TYPE_F16_1000(0x000E),            // - Форат16 ЛИТЕ (по протоколу TABL)
    TYPE_F16_4000(0x000F),            // - РИБ2-16(16/4) (по протоколу TABL)
    TYPE_F16_8000(0x0010),            // - РИБ2-Хост (по протоколу TABL)
    TYPE_F16_LITE(0x0011),            // - Формат16 ЛИТЕ (по протоколу TABL)
    TYPE_RM_PHOTO_VER(0x0012),        // - Фоторидер аналоговых версий (по протоколу TABL)
    TYPE_DUMMY(0x0013),               // - DUMMY (по протоколу TABL)
    TYPE_DLK642S_1(0x0014),           // - Двухлетник642-1000 (по протоколу TABL)
    TYPE_DLK642S_4(0x0015),           // - Двухлетник642-4000 (по протоколу TABL)
    TYPE_F16S_1(0x0016),              // - Форат16 DUO LITE (по протоколу TABL)
    TYPE_F16S_4(0x0017),              // - РИБ2-16(16/4) DUO (по протоколу TABL)
    TYPE_F16S_8(0x0018),              // - Вернатек Бастион (по протоколу TABL)
    TYPE_F16S_LITE(0x0019),           // - Формат16 DUO (по протоколу TABL)
    TYPE_F16ON642_LITE(0x001A),       // - ДВХЛ ЛИТЕ (по протоколу TABL)
    TYPE_F16S_PS_4(0x001B),           // - РИБ2-Pr-16(16:4) (по протоколу TABL)
    TYPE_F16S_PS_8(0x001C),           // - РИБ2-Pr-16(16:8) (по протоколу TABL)
    TYPE_DLK643(0x001D),              // - Двухлетник643 (по протоколу TABL)
    TYPE_F18(0x001E),                 // - Форат18 (по протоколу TABL)
    TYPE_M8648(0x001F),               // - Феникс (по протоколу TABL)
    TYPE_HERMES003(0x0020),           // - Гермес-003 (по протоколу TABL)
    TYPE_LNET01_INTELLECT(0x0021),    // - LNET01.Интеллект (по протоколу TABL)
    TYPE_LC_18(0x0022),               // - LC-18 ХОСТ (по протоколу TABL)
    TYPE_LC_DU(0x0023),               // - LC-DU ХОСТ (по протоколу TABL)
    TYPE_CPU_M(0x0024),               // - CPU-M Панель управления (по протоколу TABL)
    TYPE_HERMES_T(0x0025),            // - Гермес-Т (по протоколу TABL)
    TYPE_RPPO150(0x0026),             // - РППО-1.50 (по протоколу TABL)
    TYPE_RPPD150(0x0027),             // - РППУ-1/4х50М (по протоколу TABL)
    TYPE_LC_GSM(0x0028),              // - LC-GSM (по протоколу TABL)
    TYPE_M8922(0x0029),               // - Паутина (по протоколу TABL)
    TYPE_M8748(0x002A),               // - Барьер с USB (по протоколу TABL)
    TYPE_ENIGMA(0x002B),              // - Энигма (по протоколу TABL)
    TYPE_HASP(0x002C),                // - HASP (по протоколу TABL)
    TYPE_3718(0x002D),                // - 3718 (по протоколу TABL)
    TYPE_LNET_PRINT(0x002E),          // - LTP001 (по протоколу TABL)
    TYPE_LCD(0x002F),                 // - LCD (по протоколу TABL)
    TYPE_M8588(0x0030),               // - КАП-ИК (по протоколу TABL)
    TYPE_HERMES_BRIDGE(0x0031),       // - Гермес-Мост (по протоколу TABL)
    TYPE_LC_DU_MODEM(0x0032),         // - LC-DU ХОСТ МОДЕМ (по протоколу TABL)
    TYPE_SKIF002_150(0x0033),         // - ДЛК150 (по протоколу TABL)
    TYPE_IPR12(0x0034),               // - МИК-ИПР12 (по протоколу TABL)
    TYPE_PROGRAMMATOR_51(0x0035),     // - Программатор 8051 (по протоколу P53)
    TYPE_RL_MODULE(0x0036),           // - RL-модуль (по протоколу P53)
    TYPE_TR_MODULE(0x0037),           // - TR-модуль (по протоколу P53)
    TYPE_PZ_MODULE(0x0038),           // - РИУ2-PZ модуль (по протоколу P53)
    TYPE_BZ_MODULE(0x0039),           // - РИУ2-BZ модуль (по протоколу P53)
    TYPE_GERKON_DOOR(0x003A),         // - Геркон двери (по протоколу P53)
    TYPE_GERKON_WINDOW(0x003B),       // - Геркон окна (по протоколу P53)
    TYPE_BG_SENSOR(0x003C),           // - Датчик разбития стекла (по протоколу P53)
    TYPE_PIR_SENSOR(0x003D),          // - Датчик движения (по протоколу P53)
    TYPE_SMOKE_SENSOR_UA_OR_FIRE_SENSOR(0x003E),  // - Датчик дыма/Датчик пожара UA (по протоколу P53)
    TYPE_KEYFOB_1B(0x003F),           // - Брелок 1 кнопочный (по протоколу P53)
    TYPE_KEYFOB_4B(0x0040),           // - Брелок 4 кнопочный (по протоколу P53)
    TYPE_GSM_GPRS_COMMUNICATOR(0x0041),  // - Коммуникатор GSM/GPRS (по протоколу P53)
    TYPE_ETH_COMMUNICATOR(0x0042),    // - Коммуникатор Ethernet (по протоколу P53)
    TYPE_2708(0x0043),                // - 2708 (по протоколу P53)
    TYPE_BOOTLOADER(0x0044),          // - Загрузчик (по протоколу P53)
    TYPE_KEYFOB_SKD(0x0045),          // - Брелок СКД (по протоколу P53)
    TYPE_NEW_8748(0x0046),            // - Барьер М8748 (по протоколу P53)
    TYPE_8109(0x0047),               // - 8109 (по протоколу P53)
    TYPE_F18_A(0x0048),               // - Форат18-А ХОСТ (по протоколу P53)
    TYPE_UPROX_IP500(0x0049),         // - UPROX-IP500 (по протоколу P53)
    TYPE_UPROX_HUB(0x004A),           // - UPROX-HUB Контроллер (по протоколу P53)
    TYPE_UPROX_HUB_WIFI(0x004B),      // - UPROX-HUB WIFI Панель управления (по протоколу P53)
    TYPE_UPROX_IC_L(0x004C),          // - UPROX-IC+L Контроллер (по протоколу P53)
    TYPE_UPROXIP550_BLE(0x004D),      // - UPROX IP550 BLE (по протоколу P53)
    TYPE_UPROX_IP560(0x004E),         // - UPROX IP560 (по протоколу P53)
    TYPE_UPROX_IP510(0x004F),         // - UPROX IP510 (по протоколу P53)
    TYPE_WIRELESS_TESTING(0x0050),    // - Беспроводные устройства ATE (для тестирования RFY&CE) (по протоколу P53)
    TYPE_B8N_NEW(0x0051),             // - Бастион-8N-NEW
    TYPE_4718_NEW(0x0052),            // - М4718-NEW
    TYPE_832_NEW(0x0053),              // - M832-NEW

    TYPE_3718_NEW(0x0054),            // - 3718-NEW
    TYPE_2708_NEW(0x0055),            // - 2708-NEW
    TYPE_8588_NEW(0x0056),            // - M8588-NEW
    TYPE_GSM_GPRS_COMM_NEW(0x0057),   // - Коммуникатор GSM/GPRS-NEW
    TYPE_8688_NEW(0x0058),             // - M8688-NEW
    TYPE_GATE_IP500(0x0059),          // - GATE-IP500
    TYPE_GATE_HUB(0x005A),            // - GATE-HUB БУ
    TYPE_GATE_HUB_WIFI(0x005B),       // - GATE-HUB WIFI Панель управления
    TYPE_GATE_IC_L(0x005C),           // - GATE-IC-L БУ
    TYPE_PASS_P24_NET(0x005D),        // - Турникет UPROX-Passage P24-NET (по протоколу P53)
    TYPE_PASS_P24_26_BLE(0x005E),     // - Турникет UPROX-Passage P24-26-BLE (по протоколу P53)
    TYPE_8588_I(0x005F),              // - МАСТЕР М8588-И (по протоколу P53)
    TYPE_4212(0x0060),                // - Конечная точка RPLC 42-12 (по протоколу P53)
    TYPE_DLT900(0x0061),              // - Радиоканал DLT900 (по протоколу P53)
    TYPE_WIRELESS_RDR_RU(0x0062),     // - Считыватель RedWave


    TYPE_PASS_P24_HE(0x0063),         // - Защитный кожух GATE - P24-he (по протоколу P53)
    TYPE_PASS_P24_HW(0x0064),         // - Защитный кожух GATE - P24-hw (по протоколу P53)
    /**
     * Codes jump from 0x0064 to 0x007E here, so 0x0065 to 0x007D resolve to TYPE_UNKNOWN.
     */
    TYPE_FLOODING_SENSOR_UA(0x7E),    // - Датчик затопления UA (по протоколу P53)
    TYPE_GAS_SENSOR_UA(0x7F),         // - Датчик газа UA (по протоколу P53)
    TYPE_HEAT_SENSOR_UA(0x80),        // - Датчик нагрева UA (по протоколу P53)
    TYPE_GERKON_WINDOW_UA(0x81),      // - Геркон окна UA (по протоколу P53)
    TYPE_GERKON_DOOR_UA(0x82),        // - Геркон двери UA (по протоколу P53)
    TYPE_KEYFOB_4B_UA(0x83),          // - Брелок 4 кнопочный UA (по протоколу P53)
    TYPE_PIR_SENSOR_UA(0x84),         // - Датчик движения UA (по протоколу P53)
    TYPE_BG_SENSOR_UA(0x85),          // - Датчик разбития стекла UA (по протоколу P53)

    TYPE_PSCH0001(0x86),              // - ПСЧ Мелге (по протоколу TABL)
    TYPE_DS1820(0x87),
    TYPE_PSCH0003(0x88),              // - ПСЧ ТАНГЕНТ (по протоколу TABL)
    TYPE_WIRELESS_READER(0x89),       // - Беспроводной считыватель (по протоколу TABL)
    TYPE_MR08(0x8A),                  // - MR-08 (по протоколу TABL)
    TYPE_MR_PLUS(0x8B),               // - ДЛК644-2 (по протоколу TABL)

    TYPE_KC133R(0x8C),                // - KC-133R (по протоколу TABL)
    TYPE_KC141R_PIR(0x8D),            // - KC-141R PIR (по протоколу TABL)
    TYPE_KC141R_BG(0x8E),             // - KC-141R BG (по протоколу TABL)
    TYPE_8022KR(0x8F),                // - M8022KR (по протоколу TABL)
    TYPE_3718R(0x90),                 // - M3718R (по протоколу TABL)
    TYPE_KC131RS(0x91),               // - KC-131RS (по протоколу TABL)
    TYPE_M4064KR(0x92),               // - M4064KR (по протоколу TABL)
    TYPE_M4064R(0x93),                // - M4064R (по протоколу TABL)

    TYPE_M3718R_BT(0x94),             // - M3718R-BT (по протоколу TABL)
    TYPE_M4064R2(0x95),               // - M4064R2 (по протоколу TABL)
    TYPE_8602(0x96),                  // - M8602 (по протоколу TABL)
    TYPE_SRD_TFT_KBD(0x97),           // - SRD-TFT-KBD (по протоколу TABL)
    TYPE_KC161R(0x98),                // - KC-161R (по протоколу TABL)
    TYPE_KC102R(0x99),                // - KC-102R (по протоколу TABL)
    TYPE_8501(0x9A),                  // - M8501 (по протоколу TABL)
    TYPE_MAKS_PRO(0x9B),              // - МАКС.ПРО
    TYPE_MAKS_KBD(0x9C),              // - Клавиатура MAKS-KBD (по протоколу TABL)
    TYPE_MAKS_PIR_COMBI(0x9D),        // - Датчик движения MAKS-PIR-COMBI (по протоколу TABL)
    TYPE_MAKS_KBD_MINI(0x9E),         // - Клавиатура MAKS-KBD-MINI (по протоколу TABL)
    TYPE_MAKS_PIR(0x9F),              // - Датчик движения MAKS-PIR (по протоколу TABL)
    TYPE_MAKS_WDC(0xA0),              // - Радиоканальный контроллер MAKS-WDC (по протоколу TABL)
    TYPE_UPROX_IP570(0xA1),           // - UPROX IP570
    TYPE_MAKS_SIREN(0xA2),            // - Сирена MAKS-SIREN (по протоколу TABL)
    TYPE_MAKS_SMOKE(0xA3),            // - Пожарный датчик MAKS-SMOKE (по протоколу TABL)
    TYPE_KEYFOB_3B(0xA4),             // - Брелок 3 кнопочный (по протоколу TABL)
    TYPE_MAKS_IOM(0xA5),              // - Модуль расширения MAKS-IOM (по протоколу TABL)
    TYPE_MAKS_WDC_MINI(0xA6),         // - Радиоканальный контроллер MAKS-WDC-MINI (по протоколу TABL)
    TYPE_MAKS_OUTDOOR_SIREN(0xA7),    // - Сирена уличная MAKS-OUTDOOR-SIREN (по протоколу TABL)
    TYPE_MAKS_RETRANSLATOR(0xA8),     // - Ретранслятор MAKS-RETRANSLATOR (по протоколу TABL)
    TYPE_MAKS_KBD_C_MINI(0xA9),       // - Клавиатура MAKS-KBD-С-MINI (по протоколу TABL)
    TYPE_UPROX_CLC_WIFI(0xAA),        // - UPROX CLC WIFI
    /**
     * An ordinary entry, not a bound: getType(0xAB) returns TYPE_LAST, and codes above 0xAB
     * follow.
     */
    TYPE_LAST(0xAB),

    TYPE_LC_INDICATION(0xF0),         // - LC-INDICATION (по протоколу TABL)
    TYPE_KEYFOB_RETR(0xFE),           // - Брелок с ретранслятором (по протоколу P53)
    TYPE_HOST(0xFF),                  // - Для проверки программного кода
    /**
     * From here on codes exceed 0xFF, so one byte cannot identify these types.
     */
    TYPE_HERMES_SELENA_BR(0x0101),
    TYPE_F18_AU(0x0102),
    TYPE_642_AU(0x0103),
    TYPE_KC_141(0x0104),
    TYPE_HEFEST(0x0105),
    TYPE_HERMES_PPN(0x0106),
    TYPE_HERMES_MINI(0x0107),
    TYPE_HERMES_MINI_GSM(0x0108),
    TYPE_DLT900_KASHTAN(0x0109),
    TYPE_2708_III(0x010A),
    TYPE_4064(0x010B),
    TYPE_4064_KEYPAD(0x010C),
    TYPE_ATE_WLEM_HOST(0x0200), //WIRELESS ELEMENTS
    TYPE_ATE_WLEM_SLAVE(0x0201),
    TYPE_ATE_PIR_R_HOST(0x0202),
    TYPE_ATE_PIR_R_SLAVE(0x0203),
    TYPE_ATE_BG_R_HOST(0x0204),
    TYPE_ATE_BG_R_SLAVE(0x0205),
    TYPE_ATE_OK_HOST(0x0206),
    TYPE_ATE_OK_SLAVE(0x0207),
    TYPE_ATE_DK_HOST(0x0208),
    TYPE_ATE_DK_SLAVE(0x0209),
    TYPE_ATE_KEY4_HOST(0x020A),
    TYPE_ATE_KEY4_SLAVE(0x020B),
    TYPE_WR_USB_WLEM(0x020C), // аналог host
    TYPE_PSU_20(0x020D),
    TYPE_DLK_IP100(0x0240),
    TYPE_UPROX_IP100(0x0241),
    TYPE_GATE_IP100(0x0242),
    TYPE_F19(0x0243),
    TYPE_GATE4000(0x0244),
    TYPE_F18_IP(0x0245),
    TYPE_GATE_IP200(0x0246),
    TYPE_UPROX_IP400(0x0249),
    TYPE_GATE_P_4000(0x024A),
    TYPE_GATE8000(0x024B),
    TYPE_GATE_IP100_P(0x024C),
    TYPE_GATE_IC_A(0x024D),
    TYPE_UPROX_IC_A(0x024E),
    TYPE_GATE_RM(0x024F),
    TYPE_UPROX_RM(0x0250),
    TYPE_UPROX_MINI_485(0x0251),
    TYPE_UPROX_WRS485(0x0252),
    TYPE_GATE_MINI_485(0x0253),
    TYPE_GATE_WRS485(0x0254),
    TYPE_GATE_E(0x0255),
    TYPE_UPROX_E(0x0256),
    TYPE_UPROX_IP600(0x0257),
    TYPE_GATE_IP100_M3(0x0258),
    TYPE_UPROX_IP401(0x0259),
    TYPE_PASS_P24_13(0x025A),
    TYPE_UPROX_MAXI(0x0260),
    TYPE_UPROX_DSP_BLE(0x0261),
    TYPE_UPROX_MINI_BLE(0x0262),
    TYPE_UPROX_IP450(0x0263),
    TYPE_UPROX_MINI_MF_BLE(0x0264),
    TYPE_UPROX_MF_OEM(0x0265),
    TYPE_UPROX_RSW(0x0266),
    TYPE_UPROX_COMBI_OEM(0x0267),
    TYPE_RAFB_08(0x0268),
    TYPE_COTAG(0x0269),
    TYPE_UPROX_MAXI_II(0x026A),
    TYPE_UPROX_MINI_MAF(0x026B),
    TYPE_UPROX_SL_MAXI(0x026C),
    TYPE_UPROX_SL_STEEL(0x026D),
    TYPE_HASP_MOBILE(0x026E),
    TYPE_UPROX_IP410(0x026F),
    TYPE_PASS_P24_10(0x0270),
    TYPE_PASS_P24_APB(0x0271),
    TYPE_UPROX_SL_MINI_II(0x0272),
    TYPE_UPROX_SE_MAXI(0x0273),
    TYPE_UPROX_SE_STEEL(0x0274),
    TYPE_UPROX_SE_COMBI_OEM(0x0275),
    TYPE_UPROX_SE_MINI_OSDP(0x0276),
    TYPE_UPROX_DSP_2541(0x0277),

    TYPE_PSCH0002(0x0300),
    TYPE_SCP_001(0x0301),
    TYPE_PSCH0002_NEW(0x0302),
    TYPE_2541_BLE_ATE(0xF195),


    TYPE_MAKS_PRO_BLE(0xf19b),


    TYPE_DN_NUVO_560(0xFEE9),
    TYPE_UPROX_NUVO_560(0xFEEA),
    TYPE_UPROX_2541_570(0xFEEB),
    TYPE_UPROX_2541_560(0xFEEC),
    TYPE_UPROX_2541_510(0xFEED),
    TYPE_UPROX_2541_DSP(0xFEEE),
    TYPE_UPROX_2541_550(0xFEEF),
    TYPE_KC102P_PIR(0xFEF0),
    TYPE_DST_LICENSE(0xFEF1),
    TYPE_DN_550_BOOT(0XFEF2),
    TYPE_UP_MAXI_BOOT(0XFEF3),
    TYPE_UP_DSP_BLE_BOOT(0XFEF4),
    TYPE_IP550_BOOT_RU(0XFEF5),
    TYPE_IP550_BOOT(0XFEF6),
    TYPE_KC141P_BG(0xFEF7),
    TYPE_KC141P_PIR(0xFEF8),
    TYPE_UPROX_DESKTOP(0xFEF9),
    TYPE_ATE_RPCB0836(0xFEFA),
    TYPE_ATE_RPCB1804(0xFEFB),
    TYPE_ATE_WRS485(0xfefc),
    TYPE_ATE_IC_RM(0xfefd),
    TYPE_RPCB1808(0xFEFE),
    TYPE_RPCB1701(0xFEFF),
    TYPE_RPCB0741(0xFF00),
    TYPE_RPCB0859(0xFF01),
    TYPE_RAF05(0xFF02),
    TYPE_RAF06(0xFF03),
    TYPE_LED_KBD(0xFF04),
    TYPE_GENERIC_SENSOR(0xFF05),
    TYPE_IPR_WR(0xFF06),
    TYPE_IRWRITER(0xFF07),
    TYPE_DLK642_BARCODE(0xFF08),
    TYPE_DLK645(0xFF09),
    TYPE_CARDPROGRAMMER(0xFF0A),
    TYPE_TEMIC_W_READER(0xFF0B),
    TYPE_TEMIC_READER(0xFF0C),
    TYPE_MIFARE_B_READER(0xFF0D),
    TYPE_BOOT_ONLY(0xFF0E);


    /**
     * Declared after the constants and filled in the static block. Enum constructors run before
     * non-constant static fields are initialised and may not reference this map, so they cannot
     * register themselves.
     */
    private static final Map<Integer, DeviceTypesCode> types = new HashMap<>();

    static {
        for (DeviceTypesCode type : values()) {
            types.put(type.getId(), type);
        }
    }

    private final int id;

    DeviceTypesCode(int id) {
        this.id = id;
    }

    /**
     * The array is turned into an int by BytesOperations before the lookup. Any value not in the
     * table gives TYPE_UNKNOWN, never null.
     */
    public static DeviceTypesCode getType(byte[] id) {
        int idNumber = BytesOperations.convertByteArrayToShortBitOperation(id);
        if (!types.containsKey(idNumber)) {
            return TYPE_UNKNOWN;
        }
        return types.get(idNumber);
    }

    /**
     * No masking is applied, so negative ids or ids above 0xFF0E return TYPE_UNKNOWN. For example,
     * getType(0x1004C) is TYPE_UNKNOWN, not TYPE_UPROX_IC_L.
     */
    public static DeviceTypesCode getType(int id) {
        if (!types.containsKey(id)) {
            return TYPE_UNKNOWN;
        }
        return types.get(id);
    }

    public int getId() {
        return id;
    }
}
