package Vellerel.HardWare;

import android.util.Log;

/**
 * Thin wrapper over native calls in the ACTF32130 library. Methods return the native status
 * unchanged unless noted otherwise.
 */
public class ACT2130
{
	private int	piLen;
	private int	piChipProtocol;
	private int	pnCardPos;
	private int	pnCardBox;
	private int	pnCardReBox;

	/**
	 * A missing library is only logged, so the class still loads. Every native call then throws
	 * UnsatisfiedLinkError, and only CardOpenPort turns that into -1.
	 */
	static
	{
		try
		{
			System.loadLibrary("ACTF32130");
		}
		catch(Throwable e)
		{
			Log.e("ACT2130", "no ACT2130");
		}
	}

	/**
	 * 将卡机打开，并设置波特率。
	 * 
	 * @param pData
	 *            : 串口设备名。
	 * @param nBaudRate
	 *            : 波特率。
	 * @return 0：成功，其他操作失败；本地库不可用时返回 -1。
	 */
	public int CardOpenPort(String pData, int nBaudRate)
	{
		try
		{
			return ACTCardOpen(pData, nBaudRate);
		}
		catch(java.lang.UnsatisfiedLinkError e)
		{
			return -1;
		}
	}

	/**
	 * 关闭卡机的串口
	 * 
	 * @return 0：成功，其他操作失败。
	 */

	public int CardClosePort()
	{
		return ACTCardClose();
	}

	/**
	 * 阻塞函数。初始化设备。
	 * 
	 * @param nCaptureTimeoutInSeconds
	 *            : int 类型。 卡机初始化吞卡的超时时间。
	 * @param pnSoftVer
	 *            : 串行码。
	 * @param bMagCard
	 *            ： 是否为磁条卡。为 true 时超时时间加 4。
	 * @return 0：成功，其他操作失败。
	 */
	public int CardInit(int nCaptureTimeoutInSeconds, byte[] pnSoftVer, boolean bMagCard)
	{
		if(bMagCard)
		{
			// Magnetic-stripe cards get four extra seconds, so 10 becomes 14.
			nCaptureTimeoutInSeconds += 4;
		}
		return ACTCardInit(nCaptureTimeoutInSeconds, pnSoftVer);
	}

	/**
	 * 获取设备状态。结果通过 getPnCardPos、getPnCardBox、getPnCardReBox 读取。
	 * 
	 * @return 0：表示成功。
	 */
	public short CardGetStatus()
	{
		// The int fields are passed as boxed copies along with this. The getters return whatever
		// the fields hold after the call, because no Java code here assigns them.
		return ACTCardGetStatus(pnCardPos, pnCardBox, pnCardReBox, this);
	}

	public int getPnCardPos()
	{
		return pnCardPos;
	}

	public int getPnCardBox()
	{
		return pnCardBox;
	}

	public int getPnCardReBox()
	{
		return pnCardReBox;
	}

	/**
	 * 该函数设置吞卡单元中卡片的移动路径
	 * 
	 * @param nTo
	 *            : 目标位置，可用的有：MOVE2GATEHOLD， MOVE2GATEUNHOLD， MOVE2IC， MOVE2RF ，
	 *            MOVE2REBAK。
	 * 
	 * @return 0：成功，其余：失败
	 */
	public int CardMove(int nTo)
	{
		return ACTCardMove(nTo);
	}

	/**
	 * 接触式IC卡上电复位
	 * 
	 * @param pDataOut
	 *            : 得到卡片的 ATR 返回信息
	 * 
	 * @return 0：成功，其余：失败
	 */
	public short CardPowerUp(byte[] pDataOut)
	{
		// Same pattern as CardGetStatus: the ATR length and protocol are read back through
		// getPiLen and getPiChipProtocol.
		return ACTCardPowerUp(pDataOut, piLen, piChipProtocol, this);
	}

	public int getPiLen()
	{
		return piLen;
	}

	public int getPiChipProtocol()
	{
		return piChipProtocol;
	}
	
	
	/**                                     
	 * 与接触式IC卡交换数据
	 * 
	 * @param pDataIn
	 *            : 输入数据缓冲区
	 * @param pnInLen
	 *            :输入数据的缓冲区长度
	 * @param pDataOut
	 *            :输出数据缓冲区
	 * @param pnOutLen
	 *            : 输出数据缓冲区长度。
	 * 
	 * @return 0：成功，其余：失败
	 */
	public short CardChipIO(byte[] pDataIn, int pnInLen, byte[] pDataOut, Integer pnOutLen)
	{
		return ACTCardChipIO(pDataIn, pnInLen, pDataOut, pnOutLen);
	}

	/**
	 * 接触式IC下电
	 * 
	 * */
	public short CardPowerDown()
	{
		return ACTCardPowerDown();
	}

	public short GetHandle(Long handle)
	{
		return ACTGetHandle(handle);
	}

	public void SetHandle(long handle)
	{
		ACTSetHandle(handle);
	}
	
	
	public native short ACTCardHotPowerUp(byte[] pDataOut, Integer pnOutLen, Integer ChipProtocol, ACT2130 cEtcDeviceObj);
	
	private native short ACTCardOpen(String _Comm, int _Baud);
	private native short ACTCardClose();
	private native short ACTCardInit(int nCaptureTimeoutInSeconds, byte[] ptnSoftVer);
	private native short ACTCardGetStatus(Integer pnCardPos, Integer pnCardBox, Integer pnCardReBox, ACT2130 cEtcDeviceObj);
	private native short ACTCardMove(int nTo);
	private native short ACTCardPowerUp(byte[] pDataOut, Integer pnOutLen, Integer ChipProtocol, ACT2130 cEtcDeviceObj);
	private native short ACTCardChipIO(byte[] pDataIn, int pnInLen, byte[] pDataOut, Integer pnOutLen);
	private native short ACTCardPowerDown();
	private native short ACTCardPermitInsertion();
	private native short ACTCardDenieInsertion();
	private native short ACTGetHandle(Long handle);
	private native void ACTSetHandle(long handle);

	/**
	 * The MOVE2 and INITMOVE2 sets overlap, with 0x30, 0x31 and 0x33 appearing in both with
	 * different meanings. A bare value does not tell which set it came from.
	 */
	public static final int MOVE2GATEHOLD = 0x30;	// 卡移至前端。拦截位置。
	public static final int MOVE2GATEUNHOLD = 0x39;	// 卡片从拦截位置向前运动弹出
	public static final int MOVE2IC = 0x31;			// 卡片推向 IC 模块
	public static final int MOVE2RF = 0x32;			// 卡片推向 RF 模块
	public static final int MOVE2REBAK = 0x33;		// 卡片从 IC/M1 模块退回暂存位置

	public static final int INITMOVE2GATE = 0x30;		// 初始化将卡移动到门口
	public static final int INITMOVE2ORG = 0x33;		// 初始化将卡移动到初始位置
	public static final int INITMOVE2REBAK = 0x31;	// 初始化将卡移到暂存位置
}
