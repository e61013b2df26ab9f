/*
 * Adds three events to the Newland EMV callbacks: card reader cancelled, magnetic card swiped with
 * an amount, and onQpbocFinished.
 */
package cn.com.privador.android.payment.device.newland;

import com.newland.mtype.module.common.emv.EmvControllerListener;
import com.newland.mtype.module.common.emv.EmvTransInfo;
import com.newland.mtype.module.common.swiper.SwipResult;

import java.math.BigDecimal;

public interface TransferListener extends EmvControllerListener {
	abstract void onOpenCardreaderCanceled();

	abstract void onSwipMagneticCard(SwipResult paramSwipResult,
			BigDecimal paramBigDecimal);

    abstract void onQpbocFinished(EmvTransInfo paramEmvTransInfo);
}
