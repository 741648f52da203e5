/*
 * Collects the values of one goods pool in memory: goods and prices, tax, orgs, protocol links,
 * effect and invalid dates, order limits, ladder tiers and visible orgs. Its only logic is
 * getStatusByEffectDate, which derives the effect status by comparing today with effectDate and
 * invalidDate as calendar days in the system time zone. Ids are primitive longs that read 0 until
 * set. isGoodVisible is a Boolean and may be null.
 */
package kd.scm.pmm.business.model.prodpool;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.scm.malcore.enums.ProdEffectStatusEnum;

/**
 * A goods pool as built from a goods audit bill or a protocol, before it is written to
 * pmm_prodpool.
 */
public class ProdPool {

    private long productId;

    private String name;

    private BigDecimal taxPrice;

    private BigDecimal price;

    private long taxRateID;

    private BigDecimal taxRate;

    private long unit;

    private long createOrgID;

    private long auditOrgID;

    private String platform;

    private long protocolId;

    private long protocolEntryID;

    private long purPlanId;

    private String centralPurType;

    /**
     * A Boolean rather than boolean, so it reads null when unset, and callers that unbox it must
     * handle that.
     */
    private Boolean isGoodVisible;

    /**
     * Compared by calendar day in the system zone, so the time of day is ignored; null means no
     * lower bound.
     */
    private Date effectDate;

    /**
     * Null means no upper bound; the pool stays effective on the invalid date itself and turns
     * invalid the day after.
     */
    private Date invalidDate;

    private BigDecimal minOrderQty;

    /**
     * A primitive int, so 0 when not set.
     */
    private int leadtime;

    /**
     * 阶梯价格，无阶梯时为null
     */
    private List<LadderPrice> ladderPrices;

    /**
     * 可见组织
     */
    private List<Long> orgIdList = new ArrayList<>();

    private String protocolStatus;

    public long getProductId() {
        return productId;
    }

    public void setProductId(long productId) {
        this.productId = productId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public BigDecimal getTaxPrice() {
        return taxPrice;
    }

    public void setTaxPrice(BigDecimal taxPrice) {
        this.taxPrice = taxPrice;
    }

    public BigDecimal getPrice() {
        return price;
    }

    public void setPrice(BigDecimal price) {
        this.price = price;
    }

    public long getTaxRateID() {
        return taxRateID;
    }

    public void setTaxRateID(long taxRateID) {
        this.taxRateID = taxRateID;
    }

    public BigDecimal getTaxRate() {
        return taxRate;
    }

    public void setTaxRate(BigDecimal taxRate) {
        this.taxRate = taxRate;
    }

    public long getUnit() {
        return unit;
    }

    public void setUnit(long unit) {
        this.unit = unit;
    }

    public long getCreateOrgID() {
        return createOrgID;
    }

    public void setCreateOrgID(long createOrgID) {
        this.createOrgID = createOrgID;
    }

    public long getAuditOrgID() {
        return auditOrgID;
    }

    public void setAuditOrgID(long auditOrgID) {
        this.auditOrgID = auditOrgID;
    }

    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public long getProtocolId() {
        return protocolId;
    }

    public void setProtocolId(long protocolId) {
        this.protocolId = protocolId;
    }

    public long getProtocolEntryID() {
        return protocolEntryID;
    }

    public void setProtocolEntryID(long protocolEntryID) {
        this.protocolEntryID = protocolEntryID;
    }

    public long getPurPlanId() {
        return purPlanId;
    }

    public void setPurPlanId(long purPlanId) {
        this.purPlanId = purPlanId;
    }

    public String getCentralPurType() {
        return centralPurType;
    }

    public void setCentralPurType(String centralPurType) {
        this.centralPurType = centralPurType;
    }

    public Boolean getIsGoodVisible() {
        return isGoodVisible;
    }

    public void setIsGoodVisible(Boolean isGoodVisible) {
        this.isGoodVisible = isGoodVisible;
    }

    public Date getEffectDate() {
        return effectDate;
    }

    public void setEffectDate(Date effectDate) {
        this.effectDate = effectDate;
    }

    public Date getInvalidDate() {
        return invalidDate;
    }

    public void setInvalidDate(Date invalidDate) {
        this.invalidDate = invalidDate;
    }

    public BigDecimal getMinOrderQty() {
        return minOrderQty;
    }

    public void setMinOrderQty(BigDecimal minOrderQty) {
        this.minOrderQty = minOrderQty;
    }

    public int getLeadtime() {
        return leadtime;
    }

    public void setLeadtime(int leadtime) {
        this.leadtime = leadtime;
    }

    /**
     * Returns the list itself or null, so callers check for null before iterating.
     */
    public List<LadderPrice> getLadderPrices() {
        return ladderPrices;
    }

    public void setLadderPrices(List<LadderPrice> ladderPrices) {
        this.ladderPrices = ladderPrices;
    }

    /**
     * Returns the field itself, so a caller's adds go straight into this pool; it starts empty,
     * not null.
     */
    public List<Long> getOrgIdList() {
        return orgIdList;
    }

    /**
     * Replaces the list; passing null makes getOrgIdList return null.
     */
    public void setOrgIdList(List<Long> orgIdList) {
        this.orgIdList = orgIdList;
    }

    public void setProtocolStatus(String protocolStatus) {
        this.protocolStatus = protocolStatus;
    }

    /**
     * The effect status for today: not yet effective before the effect date, invalid after the
     * invalid date, effective from the one through the other. A date not set bounds nothing.
     */
    public String getStatusByEffectDate() {
        // Takes today from the system clock in the default zone, the same zone toLocalDate uses,
        // so both sides of each comparison are calendar days.
        LocalDate today = LocalDate.now();
        // Checked first, so a future effect date gives "1" even when the invalid date is already
        // past; with today the 10th, an effectDate of the 12th gives "1", while the 10th falls
        // through because isBefore is strict.
        if (effectDate != null && today.isBefore(toLocalDate(effectDate))) {
            return ProdEffectStatusEnum.INEFFECTIVE.getVal();
        }
        // isAfter is strict: with invalidDate the 10th, today the 10th stays effective, and the
        // 11th gives "3".
        if (invalidDate != null && today.isAfter(toLocalDate(invalidDate))) {
            return ProdEffectStatusEnum.INVALID.getVal();
        }
        // Also reached when both dates are null.
        return ProdEffectStatusEnum.EFFECTIVE.getVal();
    }

    private static LocalDate toLocalDate(Date date) {
        // Drops the time of day by placing the instant in the system default zone and taking its
        // date.
        return Instant.ofEpochMilli(date.getTime()).atZone(ZoneId.systemDefault()).toLocalDate();
    }
}
