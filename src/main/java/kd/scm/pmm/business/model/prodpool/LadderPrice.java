/*
 * Holds one ladder tier as three unchecked BigDecimals: the lower and upper quantity and the price
 * for that band, e.g. 1 to 9 at 22.60. Nothing here orders tiers or checks that they overlap.
 */
package kd.scm.pmm.business.model.prodpool;

import java.math.BigDecimal;

/**
 * One ladder tier: the price from one quantity to another.
 */
public class LadderPrice {

    private BigDecimal qtyfrom;

    private BigDecimal qtyto;

    private BigDecimal ladprice;

    public BigDecimal getQtyfrom() {
        return qtyfrom;
    }

    public void setQtyfrom(BigDecimal qtyfrom) {
        this.qtyfrom = qtyfrom;
    }

    public BigDecimal getQtyto() {
        return qtyto;
    }

    public void setQtyto(BigDecimal qtyto) {
        this.qtyto = qtyto;
    }

    public BigDecimal getLadprice() {
        return ladprice;
    }

    public void setLadprice(BigDecimal ladprice) {
        this.ladprice = ladprice;
    }
}
