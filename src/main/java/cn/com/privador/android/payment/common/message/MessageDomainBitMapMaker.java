/*
 * Builds and parses the 64-field bitmap of a message. add records field numbers 1 to 64, maker
 * packs them into eight bytes written as hex, and unMakerDomains reads eight such bytes back into
 * field numbers. Field n sets bit 7 - (n-1)%8 of byte (n-1)/8, so field 1 is the high bit of the
 * first byte.
 */
package cn.com.privador.android.payment.common.message;

import cn.com.privador.android.payment.common.Tool;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

public class MessageDomainBitMapMaker
{

	private HashSet<Integer> mDomainBits = null;

	public MessageDomainBitMapMaker()
	{
		mDomainBits = new HashSet<Integer>();
	}

	public void clear()
	{
		mDomainBits.clear();
	}

	public void add(int bit)
	{
		// Adding a field twice has no extra effect, since the set keeps one copy.
		mDomainBits.add(bit);
	}

	public String maker()
	{
		StringBuffer maskText = new StringBuffer();
		/* 64域 */
		int mask[] = new int[] { 0, 0, 0, 0, 0, 0, 0, 0 };
		int value, index, offset;
		/* 根据加入的织计算出码位 */
		Iterator<Integer> iter = mDomainBits.iterator();
		while (iter.hasNext())
		{
			value = iter.next();
			// For field 11: index = 10/8 = 1 and offset = 10%8 = 2, so mask[1] gets 1<<5 = 0x20. A
			// field above 64 gives an index past 7 and throws ArrayIndexOutOfBoundsException.
			index = (value - 1) / 8;// 获取该域在哪个index上
			offset = (value - 1) % 8;// 获取在该域在8位二进制中的位置
			mask[index] |= 0x1 << (7 - offset);// 设置
		}
		/* 转换码位 */
		for (int i = 0; i < 8; i++)
		{
			maskText.append(Tool.intToHex(mask[i]));
		}
		/* 返回完整的十六进制串，64域 */
		return maskText.toString();
	}

	public ArrayList<Integer> unMakerDomains(byte[] domain, int offset)
	{
		ArrayList<Integer> domains = new ArrayList<Integer>();
		/* 每一个byte中8位判断是否为1 */
		int value;
		for (int j = 0; j < 8; j++)
		{
			// Reads eight bytes starting at offset, so domain must hold at least offset + 8 bytes.
			// A byte with its top bit set turns negative here, but the low eight bits tested below
			// are unchanged.
			value = domain[offset + j];
			/* 解析按位与算法 */
			for (int i = 0; i < 8; i++)
			{
				/* 检查第i位（从低位算起）是否为1 */
				if ((0x1 << i & value) != 0)
				{// 该位为1，(7 - i + 1)表示具体在第几位为1
					// Bit i of byte j maps back to field 8 - i + 8j, so 0x20 in byte 1 (i = 5)
					// yields 11. Within a byte, fields come out highest first, since i starts at
					// the low bit.
					domains.add(Integer.valueOf(7 - i + 1 + j * 8));
				}
			}
		}
		return domains;
	}

	/**
	 * 测试入口
	 */
	public static void main(String[] args)
	{
		// Round-trip check: encodes fourteen fields, prints the hex, decodes it and prints the
		// recovered field numbers.
		MessageDomainBitMapMaker domainBitMapMaker = new MessageDomainBitMapMaker();
		domainBitMapMaker.add(8);
		domainBitMapMaker.add(2);
		domainBitMapMaker.add(3);
		domainBitMapMaker.add(4);
		domainBitMapMaker.add(11);
		domainBitMapMaker.add(22);
		domainBitMapMaker.add(25);
		domainBitMapMaker.add(41);
		domainBitMapMaker.add(42);
		domainBitMapMaker.add(49);
		domainBitMapMaker.add(55);
		domainBitMapMaker.add(60);
		domainBitMapMaker.add(63);
		domainBitMapMaker.add(64);

		String domainText = domainBitMapMaker.maker();
		System.out.println(domainText);
		byte[] domainBytes = Tool.hexToBytes(domainText);
		ArrayList<Integer> domains = domainBitMapMaker.unMakerDomains(domainBytes, 0);
		for (int i = 0; i < domains.size(); i++)
		{
			System.out.println(domains.get(i));
		}

	}
}
