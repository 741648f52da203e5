/*
 * Carries one price change of a goods to the price history service. In the shown service test, a
 * caller sets only the goods id, protocol id, protocol entry id and last price. The saved log row
 * then also holds number, name, curr, taxprice, price and price type, taken from the goods archive
 * and its pool. Every id is a primitive long and reads 0 until set, while prices, texts and dates
 * are objects and read null until set.
 */
package kd.scm.malcore.domain;

import java.math.BigDecimal;
import java.util.Date;

/**
 * One change of a goods' price, as saved to the price history.
 */
public class GoodsPriceHistoryRecord {

    /**
     * In the service test this is the id of a saved pmm_prodmanage object.
     */
    private long goodsId;

    /**
     * Reads 0, never null, until set.
     */
    private long goodsPoolId;

    /**
     * Set together with protocolEntryId; the test passes 0 for both on a goods that has no pool.
     */
    private long protocolId;

    private long protocolEntryId;

    private String number;

    private String name;

    /**
     * In the service test the saved row's curr equals the goods archive's curr_id, 9.
     */
    private long curr;

    /**
     * Primitive, so false unless set.
     */
    private boolean ladPrice;

    /**
     * 上一次的价格，存为lastprice
     */
    private BigDecimal lastPrice;

    /**
     * 最新价格，取自更新后的商品池
     */
    private BigDecimal latestPrice;

    /**
     * In the service test the saved taxprice and price come from the pool, 15 and 13, not from the
     * caller.
     */
    private BigDecimal taxprice;

    private BigDecimal price;

    /**
     * The rate id is a primitive long and the rate a nullable BigDecimal, so an unset pair reads 0
     * and null.
     */
    private long taxrateid;

    private BigDecimal taxrate;

    private String srcBillType;

    /**
     * Held as a String, unlike the long ids above.
     */
    private String srcBillId;

    private String srcBillNo;

    private Date adjustdate;

    private String note;

    private long auditorg;

    private String origin;

    /**
     * Creator and auditor ids are primitive, while their dates are nullable Date objects.
     */
    private long creatorId;

    private Date createDate;

    private long auditorId;

    private Date auditDate;

    public long getGoodsId() {
        return goodsId;
    }

    public void setGoodsId(long goodsId) {
        this.goodsId = goodsId;
    }

    public long getGoodsPoolId() {
        return goodsPoolId;
    }

    public void setGoodsPoolId(long goodsPoolId) {
        this.goodsPoolId = goodsPoolId;
    }

    public long getProtocolId() {
        return protocolId;
    }

    public void setProtocolId(long protocolId) {
        this.protocolId = protocolId;
    }

    public long getProtocolEntryId() {
        return protocolEntryId;
    }

    public void setProtocolEntryId(long protocolEntryId) {
        this.protocolEntryId = protocolEntryId;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getCurr() {
        return curr;
    }

    public void setCurr(long curr) {
        this.curr = curr;
    }

    public boolean isLadPrice() {
        return ladPrice;
    }

    public void setLadPrice(boolean ladPrice) {
        this.ladPrice = ladPrice;
    }

    public BigDecimal getLastPrice() {
        return lastPrice;
    }

    public void setLastPrice(BigDecimal lastPrice) {
        this.lastPrice = lastPrice;
    }

    public void setLatestPrice(BigDecimal latestPrice) {
        this.latestPrice = latestPrice;
    }

    public BigDecimal getTaxprice() {
        return taxprice;
    }

    public void setTaxprice(BigDecimal taxprice) {
        this.taxprice = taxprice;
    }

    public BigDecimal getPrice() {
        return price;
    }

    public void setPrice(BigDecimal price) {
        this.price = price;
    }

    public long getTaxrateid() {
        return taxrateid;
    }

    public void setTaxrateid(long taxrateid) {
        this.taxrateid = taxrateid;
    }

    public BigDecimal getTaxrate() {
        return taxrate;
    }

    public void setTaxrate(BigDecimal taxrate) {
        this.taxrate = taxrate;
    }

    public String getSrcBillType() {
        return srcBillType;
    }

    public void setSrcBillType(String srcBillType) {
        this.srcBillType = srcBillType;
    }

    public String getSrcBillId() {
        return srcBillId;
    }

    public void setSrcBillId(String srcBillId) {
        this.srcBillId = srcBillId;
    }

    public String getSrcBillNo() {
        return srcBillNo;
    }

    public void setSrcBillNo(String srcBillNo) {
        this.srcBillNo = srcBillNo;
    }

    public Date getAdjustdate() {
        return adjustdate;
    }

    public void setAdjustdate(Date adjustdate) {
        this.adjustdate = adjustdate;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public long getAuditorg() {
        return auditorg;
    }

    public void setAuditorg(long auditorg) {
        this.auditorg = auditorg;
    }

    public String getOrigin() {
        return origin;
    }

    public void setOrigin(String origin) {
        this.origin = origin;
    }

    public long getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(long creatorId) {
        this.creatorId = creatorId;
    }

    public Date getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

    public long getAuditorId() {
        return auditorId;
    }

    public void setAuditorId(long auditorId) {
        this.auditorId = auditorId;
    }

    public Date getAuditDate() {
        return auditDate;
    }

    public void setAuditDate(Date auditDate) {
        this.auditDate = auditDate;
    }
}
