/*
 * Runs self-checks on two helpers and logs the results. One helper converts four big-endian bytes
 * to a number, and the other formats used and total storage, given in megabytes, as MB or GB text.
 * Each public test method builds fixed inputs, calls a private helper and logs the result. The
 * byte tests mark each result with a check or a cross against the expected value. Nothing is
 * returned, so results are visible only in the log.
 */
package com.velverix.dj.module.device;

import com.syvivel.common.utils.ALog;

/**
 * 大端序字节转换测试工具
 * 用于验证极限情况：8MB, 16MB, 32MB等不同容量
 * 
 * 使用方法：
 * 1. 调用 StorageTestHelper.testBigEndianConversion()
 * 2. 调用 StorageTestHelper.testStorageFormatting()
 */
public class StorageTestHelper {
    /**
     * Log tag for every message; all output, passing results included, goes through ALog.e.
     */
    private static final String TAG = "StorageTestHelper";
    
    /**
     * 测试大端序字节转换 - 不同容量场景
     */
    public static void testBigEndianConversion() {
        ALog.e(TAG, "开始测试大端序字节转换...");
        
        // 测试1: 8MB (8388608 bytes = 0x00800000)
        // 大端序存储：高位在前
        byte[] testData8MB = new byte[4];
        testData8MB[0] = (byte) 0x00;  // 最高字节
        testData8MB[1] = (byte) 0x80;
        testData8MB[2] = (byte) 0x00;
        testData8MB[3] = (byte) 0x00;  // 最低字节
        // Byte 1 holds 0x80, which is worth 0x80 << 16 = 8388608, so the expected value is exact.
        long result8MB = bytesToLongBigEndian(testData8MB, 0);
        ALog.e(TAG, String.format("测试1 - 8MB: 字节[%02X %02X %02X %02X] -> %d (期望: %d) %s", 
            testData8MB[0] & 0xFF, testData8MB[1] & 0xFF, 
            testData8MB[2] & 0xFF, testData8MB[3] & 0xFF,
            result8MB, 8388608L, (result8MB == 8388608L) ? "✓" : "✗"));
        
        // 测试2: 16MB (16777216 bytes = 0x01000000)
        byte[] testData16MB = new byte[4];
        testData16MB[0] = (byte) 0x01;  // 16MB的高字节
        testData16MB[1] = (byte) 0x00;
        testData16MB[2] = (byte) 0x00;
        testData16MB[3] = (byte) 0x00;
        long result16MB = bytesToLongBigEndian(testData16MB, 0);
        ALog.e(TAG, String.format("测试2 - 16MB: 字节[%02X %02X %02X %02X] -> %d (期望: %d) %s", 
            testData16MB[0] & 0xFF, testData16MB[1] & 0xFF, 
            testData16MB[2] & 0xFF, testData16MB[3] & 0xFF,
            result16MB, 16777216L, (result16MB == 16777216L) ? "✓" : "✗"));
        
        // 测试3: 32MB (33554432 bytes = 0x02000000)
        byte[] testData32MB = new byte[4];
        testData32MB[0] = (byte) 0x02;  // 32MB的高字节
        testData32MB[1] = (byte) 0x00;
        testData32MB[2] = (byte) 0x00;
        testData32MB[3] = (byte) 0x00;
        long result32MB = bytesToLongBigEndian(testData32MB, 0);
        ALog.e(TAG, String.format("测试3 - 32MB: 字节[%02X %02X %02X %02X] -> %d (期望: %d) %s", 
            testData32MB[0] & 0xFF, testData32MB[1] & 0xFF, 
            testData32MB[2] & 0xFF, testData32MB[3] & 0xFF,
            result32MB, 33554432L, (result32MB == 33554432L) ? "✓" : "✗"));
        
        // 测试4: 混合数据 (测试复杂字节组合)
        byte[] testDataMixed = new byte[4];
        testDataMixed[0] = (byte) 0x12;
        testDataMixed[1] = (byte) 0x34;
        testDataMixed[2] = (byte) 0x56;
        testDataMixed[3] = (byte) 0x78;
        // 0x12 << 24 | 0x34 << 16 | 0x56 << 8 | 0x78 equals 305419896, which checks that every
        // byte lands in its own position.
        long expectedMixed = 0x12345678L;
        long resultMixed = bytesToLongBigEndian(testDataMixed, 0);
        ALog.e(TAG, String.format("测试4 - 混合: 字节[%02X %02X %02X %02X] -> %d (期望: %d) %s", 
            testDataMixed[0] & 0xFF, testDataMixed[1] & 0xFF, 
            testDataMixed[2] & 0xFF, testDataMixed[3] & 0xFF,
            resultMixed, expectedMixed, (resultMixed == expectedMixed) ? "✓" : "✗"));
        
        ALog.e(TAG, "大端序字节转换测试完成");
    }
    
    /**
     * 大端序字节数组转long
     */
    private static long bytesToLongBigEndian(byte[] byteData, int offset) {
        // Needs four bytes from offset onward; a null array or too short a buffer is logged and
        // gives 0, which a caller cannot tell apart from a real zero. Each byte is masked with
        // 0xFF before widening so that 0x80 counts as 128 rather than -128, which keeps the result
        // between 0 and 4294967295.
        if (byteData == null || offset + 3 >= byteData.length) {
            ALog.e(TAG, "字节转换参数异常，offset=" + offset + ", dataLength=" + (byteData != null ? byteData.length : 0));
            return 0;
        }
        
        // 大端序：高位在前
        return ((long) (byteData[offset] & 0xFF) << 24) |
               ((long) (byteData[offset + 1] & 0xFF) << 16) |
               ((long) (byteData[offset + 2] & 0xFF) << 8) |
               ((long) (byteData[offset + 3] & 0xFF));
    }
    
    /**
     * 测试存储空间格式化
     */
    public static void testStorageFormatting() {
        ALog.e(TAG, "开始测试存储空间格式化...");
        
        // 测试1: MB级别
        long used100 = 100;  // 100MB
        long total512 = 512; // 512MB
        // Unlike the byte tests, these results carry no expected value and must be checked by
        // reading the log.
        String formatted1 = formatStorageSize(used100, total512);
        ALog.e(TAG, "测试1 - MB级别: " + used100 + "MB/" + total512 + "MB -> " + formatted1);
        
        // 测试2: GB级别（大于1GB）
        long used2048 = 1536;   // 1.5GB
        long total2048 = 2048;  // 2GB
        String formatted2 = formatStorageSize(used2048, total2048);
        ALog.e(TAG, "测试2 - GB级别: " + used2048 + "MB/" + total2048 + "MB -> " + formatted2);
        
        // 测试3: 极限情况 - 大容量（32GB）
        long used32GB = 15360;  // 15GB
        long total32GB = 32768; // 32GB
        String formatted3 = formatStorageSize(used32GB, total32GB);
        ALog.e(TAG, "测试3 - 大容量: " + used32GB + "MB/" + total32GB + "MB -> " + formatted3);
        
        ALog.e(TAG, "存储空间格式化测试完成");
    }
    
    /**
     * 格式化存储空间大小
     */
    private static String formatStorageSize(long usedMB, long totalMB) {
        try {
            // The unit is chosen by the total alone: 1536 of 2048 gives 1.5GB/2.0GB, 100 of 512
            // gives 100MB/512MB, and 100 of 2048 gives 0.1GB/2.0GB. String.format uses the default
            // locale, so the decimal separator can differ.
            if (totalMB >= 1024) {
                // ≥1GB使用GB单位，保留一位小数
                double usedGB = (double) usedMB / 1024.0;
                double totalGB = (double) totalMB / 1024.0;
                return String.format("%.1fGB/%.1fGB", usedGB, totalGB);
            } else {
                // <1GB使用MB单位，整数显示
                return String.format("%dMB/%dMB", usedMB, totalMB);
            }
        } catch (Exception e) {
            // The fallback prints both values as whole megabytes.
            ALog.e(TAG, "格式化存储空间大小异常", e);
            return String.format("%dMB/%dMB", usedMB, totalMB);
        }
    }
}
