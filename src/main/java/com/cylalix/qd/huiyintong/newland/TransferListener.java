/*
 * Extends the library's EMV controller listener with callbacks for a cancelled card reader, a
 * finished QPBOC transaction whose info is returned, and a magnetic swipe.
 */
package com.cylalix.qd.huiyintong.newland;

import com.newland.mtype.module.common.emv.EmvControllerListener;
import com.newland.mtype.module.common.emv.EmvTransInfo;
import com.newland.mtype.module.common.swiper.SwipResult;

import java.math.BigDecimal;

public abstract interface TransferListener extends EmvControllerListener
{
  public abstract void onOpenCardreaderCanceled();

  public abstract EmvTransInfo onQpbocFinished(EmvTransInfo transInfo);

  public abstract void onSwipMagneticCard(SwipResult swipResult, BigDecimal amt);
}
