/*
 * Keeps 16-bit samples in a fixed-size ring. writeShort stores at idx1, readShort and
 * readFullShort consume from idx2, and getShort peeks from idx2 without moving it. curSize counts
 * unread samples and is capped at maxSize. A wrap of idx1 sets overflow, and once the ring is full
 * idx2 jumps to idx1 so the oldest surviving sample is read next. readBuffer copies raw array
 * positions instead, and restart moves the newest samples to the front.
 */
package com.baidu.speech.easr;

public class VREngineDataBuffer {
    public boolean overflow = false;
    public int idx1 = 0;
    public int idx2 = 0;
    public short[] buffer = null;
    private int maxSize = 0;
    private int curSize = 0;

    public int getCurSize() {
        return curSize;
    }

    public void reset() {
        curSize = 0;
        idx1 = 0;
        idx2 = 0;
        overflow = false;
    }

    public VREngineDataBuffer(int maxsize) {
        maxSize = maxsize;
        buffer = new short[maxSize];
        idx1 = 0;
        idx2 = 0;
        overflow = false;
    }

    // 从Shorts数组中读取,存入到Short ringBuffer中
    // 返回值: 成功读取了多少个Short
    public int writeShort(short[] data, int size) {
        // Example with maxSize 4, idx1 3 and curSize 3: writing 2 samples fills slot 3, wraps idx1
        // to 0 and sets overflow, then fills slot 0 and caps curSize at 4. Since the ring is full,
        // idx2 becomes 1, the oldest kept sample.
        int i;
        for (i = 0; i < size; i++) {
            buffer[idx1] = data[i];
            idx1Add();
            curSize++;
            if (curSize > maxSize) {
                overflow = true;
                curSize = maxSize;
            }
        }
        if (curSize == maxSize) {
            idx2 = idx1;
        }

        // All size samples are written, but a request longer than the ring reports maxSize, since
        // only the last maxSize samples survive.
        if (size > maxSize) {
            overflow = true;
            return maxSize;
        }
        return size;
    }

    // 从ring buffer中读取,存入到Short Array中
    // 返回值: 成功读取了多少个Short
    public int getShort(short[] data, int size) {
        int i = 0;
        int len = 0;
        for (i = 0; i < size; i++) {
            // Copies at most curSize samples and leaves idx2 and curSize unchanged. One
            // subtraction is enough for wrapping, because idx2 and i both stay below maxSize.
            if (curSize - i > 0) {
                data[i] = buffer[idx2 + i >= maxSize ? idx2 + i - maxSize : idx2 + i];
                len++;
            } else break;
        }

        return len;
    }

    // 从ring buffer中读取,存入到Short Array中，数组坐标移位
    // 返回值: 成功读取了多少个Short
    public int readShort(short[] data, int size) {
        int len = 0;
        for (int i = 0; i < size; i++) {
            if (curSize != 0) {
                data[i] = buffer[idx2];
                idx2Add();
                curSize--;
                if (curSize < 0) {
                    curSize = 0;
                }
                len++;
            } else break;
        }
        return len;
    }

    // 仅当缓冲区中有size个Short时才读取，否则返回0且不移动坐标
    // 返回值: 成功读取了多少个Short
    public int readFullShort(short[] data, int size) {
        int len = 0;
        // Dry run on local copies of idx2 and curSize. It fills data even when it then returns 0,
        // so data is not meaningful on a 0 result. When enough samples are there, readShort copies
        // the same samples again and consumes them.
        int readIdx = idx2;
        int unread = curSize;

        for (int i = 0; i < size; i++) {
            if (unread != 0) {
                data[i] = buffer[readIdx];
                readIdx++;
                if (readIdx >= maxSize) {
                    readIdx = 0;
                }
                unread--;
                if (unread < 0) {
                    unread = 0;
                }
                len++;
            } else break;
        }

        if (len != size)
            return 0;
        else
            return readShort(data, size);
    }

    // 从 ring buffer中读取,存入到Short Array中，不改变缓冲缓冲数据坐标
    // 返回值: 成功读取了多少个Short
    public int readBuffer(short[] data, int start, int end) {
        int len = 0;
        int avg;
        boolean isheader = true;
        // After any wrap of idx1, nothing is copied.
        if (overflow) {
            return 0;
        }
        for (int i = start; i < end; i++) {
            int cnt = 0;
            int sum = 0;
            if (i < maxSize) {
                // 将开头的低音量数据直接跳过
                if (isheader) {
                    sum = 0;
                    cnt = 0;
                    // Leading quiet data is skipped in windows of up to 80 samples, cut short at
                    // end. The first window whose mean absolute value is 50 or more is copied from
                    // its start, and every later sample is copied too. Example: start 0, end 200;
                    // window 0..79 averaging 30 is skipped, window 80..159 averaging 120 ends the
                    // header, so 120 samples are returned.
                    for (int k = i; k < i + 80; k++) {
                        if (k >= end) break;
                        sum += Math.abs(buffer[k]);
                        cnt++;
                    }
                    avg = sum / cnt;
                    if (avg < 50) {
                        // 循环的i++补足跳过的cnt个数据
                        i += cnt - 1;
                        continue;
                    } else isheader = false;
                } else isheader = false;
                data[len] = buffer[i];
                len++;
            } else
                break;
        }
        return len;
    }

    private int idx1Add() {
        idx1++;
        if (idx1 >= maxSize) {
            overflow = true;
            idx1 = 0;
        }
        return idx1;
    }

    private int idx2Add() {
        idx2++;
        if (idx2 >= maxSize) {
            idx2 = 0;
        }
        return idx2;
    }

    public void restart() {
        // Keeps up to idx1 - idx2 + 3200 of the newest samples (the newest is at idx1 - 1), moved
        // to the array start oldest first, so an overlap reads no sample already overwritten. A
        // negative or too-large count empties the buffer. A count not below idx1 keeps 0..idx1 as
        // it is. Reading then restarts at 0.
        curSize = idx1 - idx2 + 3200;
        if (curSize < 0 || curSize >= maxSize) {
            curSize = 0;
        }
        if (curSize < idx1) {
            for (int i = 0; i < curSize; i++) {
                buffer[i] = buffer[idx1 - curSize + i];
            }
            idx1 = curSize;
        } else {
            curSize = idx1;
        }
        idx2 = 0;
        overflow = false;
    }

}
