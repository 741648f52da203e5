/*
 * Applies confirmed goods audit bills to goods records (pmm_prodmanage) and goods pool rows
 * (pmm_prodpool). prodAuditCfm reads flattened audit rows and sorts them by business type,
 * protocol presence and entry result. It then hands each group to a handler: agreed uploads audit
 * the goods, update or create pool rows and write price history; refusals set the mall status back
 * to modify; agreed downloads run the platform's download operation. Pool rows created here go
 * through save, submit and audit, while edited rows are handed to the sold operation. Rows are
 * matched across tables by keys concatenated from goods, protocol and protocol entry ids.
 */
package kd.scm.pmm.business.service.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.scm.common.ecapi.enums.EcPlatformEnum;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.store.SRMStoreDataTraceHelper;
import kd.scm.common.util.CommonUtil;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.malcore.domain.GoodsPriceHistoryRecord;
import kd.scm.malcore.enums.MallStatusEnum;
import kd.scm.malcore.enums.ProdEffectStatusEnum;
import kd.scm.malcore.enums.SaleStatusEnum;
import kd.scm.pmm.business.model.prodpool.LadderPrice;
import kd.scm.pmm.business.model.prodpool.ProdPool;
import kd.scm.pmm.business.service.PmmGoodsPriceService;
import kd.scm.pmm.business.service.ProdPoolCommandService;

/**
 * Holds no instance state; every handler builds its own maps from the rows it is given, so calls
 * do not share data.
 */
public class ProdPoolCommandServiceImpl implements ProdPoolCommandService {

    /**
     * Shared static logger; the handlers log the ids and map sizes they work on so a run can be
     * traced.
     */
    private static Log log = LogFactory.getLog(ProdPoolCommandServiceImpl.class);

    /**
     * 商品审核单确认后业务 商品操作:上传，恢复等
     */
    @Override
    public void prodAuditCfm(List<Long> prodAuditId) {

        log.info("=====ProdPoolCommandServiceImpl.prodAuditCfm start=====");
        log.info("ProdPoolCommandServiceImpl.prodAuditCfm prodAuditId:" + SerializationUtils.toJsonString(prodAuditId));
        // Selects the confirmed audit bills by id; the ids are taken as given and only logged
        // beforehand.
        QFilter qFilter = new QFilter("id", "in", prodAuditId);
        // The selection reaches through entryentity into subentryentity, so each returned row
        // carries one bill, one entry and one ladder tier. A goods with three tiers therefore
        // yields three rows with the same goods, protocol and entry, which is why the handlers
        // below merge rows by key and accumulate tiers.
        DynamicObjectCollection prodAuditDynColl = QueryServiceHelper.query("pmm_prodaudit", "origin,id,billno,protocolid.id protocolid,protocolid.effectdate effectdate," +
                "protocolid.invaliddate invaliddate,protocolid.protocolstatus protocolstatus,biztype," +
                "entryentity.goods.id goods,entryentity.goods.taxrateid taxrateid,entryentity.goods.taxprice," +
                "entryentity.goods.taxrate taxrate,entryentity.goods.name goodsname,entryentity.note note," +
                "entryentity.taxprice taxprice,entryentity.price price,entryentity.entryresult entryresult," +
                "org,entryentity.unit.id unit," +
                "entryentity.protocolentry.purplanid purplan," + "entryentity.protocolentry.id protocolentry,entryentity.priceeffectdate priceeffectdate,"
                + "entryentity.priceinvaliddate priceinvaliddate,entryentity.subentryentity.qtyfrom qtyfrom,"
                + "entryentity.subentryentity.qtyto qtyto,entryentity.subentryentity.ladprice ladprice,entryentity.minorderqty minorderqty,"
                + "entryentity.leadtime leadtime,creator,createtime,cfmdate,cfm", new QFilter[]{qFilter});
        log.info("ProdPoolCommandServiceImpl.prodAuditCfm prodAuditDynColl.size():" + prodAuditDynColl.size());
        // Five buckets split the rows once, so each handler sees only its own case and can run one
        // batched query instead of one per row.
        List<DynamicObject> noProtocolProdAuditDynList = new ArrayList<>(prodAuditDynColl.size());//没有协议
        List<DynamicObject> protocolProdAuditDynList = new ArrayList<>(prodAuditDynColl.size());//有协议
        List<DynamicObject> noProtocolProdDisagreeAuditDynList = new ArrayList<>(prodAuditDynColl.size());//没有协议不同意
        List<DynamicObject> protocolProdDisagreeAuditDynList = new ArrayList<>(prodAuditDynColl.size());//有协议不同意
        List<DynamicObject> downloadAgreeAuditDynList = new ArrayList<>(prodAuditDynColl.size());//下载同意
        // Each row goes to at most one bucket. Upload rows (biztype "1") split by protocol id and
        // entry result; any other biztype is treated as a download.
        for (DynamicObject prodAuditDyn : prodAuditDynColl) {
            long protocolId = prodAuditDyn.getLong("protocolid");
            String biztype = prodAuditDyn.getString("biztype");
            String entryresult = prodAuditDyn.getString("entryresult");

            // A protocol id of 0 marks a goods uploaded without a protocol. For example,
            // protocolid 0, biztype "1", entryresult "1" goes to the no-protocol agree list; the
            // same row with entryresult "2" goes to the no-protocol disagree list.
            if (protocolId == 0 && "1".equals(biztype)) {
                if ("1".equals(entryresult)) {
                    noProtocolProdAuditDynList.add(prodAuditDyn);//没有协议上传并且同意
                } else {
                    noProtocolProdDisagreeAuditDynList.add(prodAuditDyn);//没有协议不同意
                }
                continue;
            }
            // Same split for uploads tied to a protocol; the continue keeps these rows out of the
            // download branch.
            if (protocolId != 0 && "1".equals(biztype)) {
                if ("1".equals(entryresult)) {
                    protocolProdAuditDynList.add(prodAuditDyn);//有协议上传并且同意
                } else {
                    protocolProdDisagreeAuditDynList.add(prodAuditDyn);//有协议不同意
                }
                continue;
            }
            //其余业务类型按下载处理
            if ("1".equals(entryresult)) {
                // Download rows whose entry result is not "1" are dropped here; no handler runs
                // for a refused download.
                downloadAgreeAuditDynList.add(prodAuditDyn);//下载同意处理
            }
        }
        //没有协议上传处理
        if (!noProtocolProdAuditDynList.isEmpty()) {
            // Handlers run in this fixed order: agreed uploads, refused uploads, then downloads.
            // Each handler persists its own changes, so a failure in a later handler does not undo
            // the earlier ones.
            uploadNoProtocolProd(noProtocolProdAuditDynList);
        }
        //有协议上传处理
        if (!protocolProdAuditDynList.isEmpty()) {
            uploadProtocolProd(protocolProdAuditDynList);
        }
        //没有协议不同意处理
        if (!noProtocolProdDisagreeAuditDynList.isEmpty()) {
            disagreeNoProtocolProd(noProtocolProdDisagreeAuditDynList);
        }
        //有协议不同意处理
        if (!protocolProdDisagreeAuditDynList.isEmpty()) {
            disagreeProtocolProd(protocolProdDisagreeAuditDynList);
        }
        //下载同意处理
        if (!downloadAgreeAuditDynList.isEmpty()) {
            downloadAgreeHandle(downloadAgreeAuditDynList);
        }
    }

    /**
     * Sends refused no-protocol uploads back for modification. The pool filter is on goods only,
     * so every pool row of those goods gets BACKMODIFY whatever its protocol. The goods records
     * themselves are reset too.
     */
    private void disagreeNoProtocolProd(List<DynamicObject> prodAuditDynColl) {
        List<Long> prodIds = new ArrayList<>(prodAuditDynColl.size());//商品id
        // A goods that appears in several rows (one per ladder tier) is added several times; the
        // "in" filter makes the repeats harmless.
        prodAuditDynColl.forEach(prodAuditDyn -> prodIds.add(prodAuditDyn.getLong("goods")));
        //查询商品池
        QFilter qFilter = new QFilter("goods", "in", prodIds);
        // Only mallstatus is selected, because that is the single field this method changes before
        // saving.
        DynamicObject[] prodPools = BusinessDataServiceHelper.load("pmm_prodpool", "mallstatus", qFilter.toArray());
        //查询商品
        QFilter qFilter1 = new QFilter("id", "in", prodIds);
        DynamicObject[] goodsDynArray = BusinessDataServiceHelper.load("pmm_prodmanage", "mallstatus", qFilter1.toArray());
        //商品池，退回修改
        for (DynamicObject prodPool : prodPools) {
            prodPool.set("mallstatus", MallStatusEnum.BACKMODIFY.getVal());
        }
        //商品，退回修改
        for (DynamicObject goods : goodsDynArray) {
            goods.set("mallstatus", MallStatusEnum.BACKMODIFY.getVal());
        }
        // Pool rows are saved before the goods records, each through the store data trace helper,
        // which takes the whole array in one call.
        SRMStoreDataTraceHelper.saveStoreData(prodPools);
        SRMStoreDataTraceHelper.saveStoreData(goodsDynArray);
    }


    /**
     * 有协议  不同意
     */
    private void disagreeProtocolProd(List<DynamicObject> prodAuditDynColl) {

        // Sets collapse the repeated rows that share goods and protocol into distinct ids for the
        // batch query.
        Set<Long> prodIdSet = new HashSet<>(prodAuditDynColl.size());
        Set<Long> protocolIdSet = new HashSet<>(prodAuditDynColl.size());
        for (DynamicObject entry : prodAuditDynColl) {
            prodIdSet.add(entry.getLong("goods"));
            protocolIdSet.add(entry.getLong("protocolid"));
        }
        log.info("ProdPoolCommandServiceImpl.prodAuditCfm.disagreeProtocolProd protocolIdSet:" + SerializationUtils.toJsonString(protocolIdSet));
        log.info("ProdPoolCommandServiceImpl.prodAuditCfm.disagreeProtocolProd prodIdSet:" + SerializationUtils.toJsonString(prodIdSet));
        // goods-in and protocol-in together match every combination of the two sets. For example,
        // audit pairs (g1,p1) and (g2,p2) also load a pool (g1,p2) if one exists. The later lookup
        // narrows this to the exact audited pairs.
        QFilter prodPoolQFilter = new QFilter("goods", "in", prodIdSet);
        prodPoolQFilter.and(new QFilter("protocol", "in", protocolIdSet));
        DynamicObject[] prodPoolDynColl = BusinessDataServiceHelper.load("pmm_prodpool", "id,goods," + getProperties(), prodPoolQFilter.toArray());
        // goodsAndProtocolMap answers "does goods X have a pool under protocol Y".
        // protocolIdAndProdPoolDynMap returns that pool by the concatenated key.
        Map<Long, Set<Long>> goodsAndProtocolMap = new HashMap<>(prodAuditDynColl.size());
        Map<String, DynamicObject> protocolIdAndProdPoolDynMap = new HashMap<>(prodPoolDynColl.length);
        List<DynamicObject> prodPoolDynUpdateList = new ArrayList<>(prodPoolDynColl.length);
        for (DynamicObject prodPoolDyn : prodPoolDynColl) {
            long goodsId = prodPoolDyn.getLong("goods_id");
            long protocolId = prodPoolDyn.getLong("protocol_id");
            protocolIdAndProdPoolDynMap.put(prodPoolDyn.getString("goods_id") + prodPoolDyn.getLong("protocol_id"), prodPoolDyn);
            Set<Long> protocolSet = goodsAndProtocolMap.computeIfAbsent(goodsId, s -> new HashSet<>());
            protocolSet.add(protocolId);
        }

        // Only audit rows with a goods id and an existing pool for the exact goods-protocol pair
        // are marked; refused goods with no such pool are left unchanged.
        for (DynamicObject entry : prodAuditDynColl) {
            long goods = entry.getLong("goods");
            long protocolId = entry.getLong("protocolid");
            //获取商品池中是否存在有协议商品
            if (goods != 0) {
                // Checking the set first means the map lookup on the next line finds a loaded pool
                // for the key.
                if (goodsAndProtocolMap.get(goods) != null && goodsAndProtocolMap.get(goods).contains(protocolId)) {
                    DynamicObject prodPoolDyn = protocolIdAndProdPoolDynMap.get(entry.getString("goods") + entry.getString("protocolid"));
                    prodPoolDyn.set("mallstatus", MallStatusEnum.BACKMODIFY.getVal());
                    //添加需要修改的有协议的商品池
                    prodPoolDynUpdateList.add(prodPoolDyn);
                }
            }
        }
        // Only the pool rows matched above are saved; goods records are not touched for refusals
        // under a protocol.
        SRMStoreDataTraceHelper.saveStoreData(prodPoolDynUpdateList.toArray(new DynamicObject[0]));
    }


    /**
     * 无协议商品上传同意：审核商品，更新商品档案及商品池，记录价格历史
     */
    private void uploadNoProtocolProd(List<DynamicObject> prodAuditDynColl) {

        // Collects one price history record per audit row; they are written in one batch after the
        // goods and pools are updated.
        List<GoodsPriceHistoryRecord> goodsPriceHistoryRecords = new ArrayList<>(16);
        //商品审核
        Set<Long> prodIdSet = new HashSet<>(prodAuditDynColl.size());
        for (DynamicObject entry : prodAuditDynColl) {
            prodIdSet.add(entry.getLong("goods"));

        }
        auditProd(prodIdSet);

        // Merges the rows of one goods into a single ProdPool keyed by goods id. The first row
        // sets prices and dates; every row can add a ladder tier.
        Map<Long, ProdPool> prodIdAndProdPoolMap = new HashMap<>(prodAuditDynColl.size());
        Set<Long> goodsIds = new HashSet<>(16);
        for (DynamicObject entry : prodAuditDynColl) {
            goodsIds.add(entry.getLong("goods"));
        }
        // Loads all existing pools of the goods with their current tax price, so the history
        // record can hold the price before this change.
        QFilter prodQFilter = new QFilter("goods.id", "in", goodsIds);
        // Existing pools of the goods without protocol supply the last price. If a goods has
        // several, the last row read wins.
        DynamicObjectCollection ent_prodpools = QueryServiceHelper.query("pmm_prodpool", "goods.id,id,taxprice,protocol,protocolentry", prodQFilter.toArray());
        Map<String, DynamicObject> prodPoolMap = new HashMap<>(16);
        for (DynamicObject row : ent_prodpools) {
            String key = row.getString("goods.id");
            if (row.getLong("protocol") == 0) {
                prodPoolMap.put(key, row);
            }
        }
        // A goods with several tier rows passes through here several times, reusing the same
        // ProdPool from the map.
        for (DynamicObject entry : prodAuditDynColl) {
            long goods = entry.getLong("goods");
            ProdPool prodPool = null;
            //没有则新建
            if (null != prodIdAndProdPoolMap.get(goods)) {
                prodPool = prodIdAndProdPoolMap.get(goods);
            } else {
                prodPool = new ProdPool();
                prodPool.setProductId(entry.getLong("goods"));
                prodPool.setTaxPrice(entry.getBigDecimal("taxprice"));
                prodPool.setPrice(entry.getBigDecimal("price"));
                prodPool.setEffectDate(entry.getDate("priceeffectdate"));
                prodPool.setInvalidDate(entry.getDate("priceinvaliddate"));
            }
            prodPool.setAuditOrgID(entry.getLong("org"));
            // Only a positive ladder price becomes a tier; a zero tier means the row has no
            // ladder. For example, rows for goods 7 with ladprice 9.50 (qty 1-9) and 9.00 (qty
            // 10-99) leave one ProdPool with two tiers.
            if (entry.getBigDecimal("ladprice").compareTo(BigDecimal.ZERO) > 0) {
                LadderPrice ladderPrice = new LadderPrice();
                ladderPrice.setLadprice(entry.getBigDecimal("ladprice"));
                ladderPrice.setQtyfrom(entry.getBigDecimal("qtyfrom"));
                ladderPrice.setQtyto(entry.getBigDecimal("qtyto"));
                // The tier list is created lazily on the first positive tier, so a goods without
                // tiers keeps a null list. The pool update later treats null as price type A.
                if (prodPool.getLadderPrices() == null) {
                    List<LadderPrice> ladderPrices = new ArrayList<>(1024);
                    ladderPrices.add(ladderPrice);
                    prodPool.setLadderPrices(ladderPrices);
                } else {
                    prodPool.getLadderPrices().add(ladderPrice);
                }
            }
            prodPool.setMinOrderQty(entry.getBigDecimal("minorderqty"));
            prodPool.setLeadtime(entry.getInt("leadtime"));
            // Stores the ProdPool so the next row of the same goods finds it; put replaces the
            // entry with the same object.
            prodIdAndProdPoolMap.put(entry.getLong("goods"), prodPool);

            //-----------------***构造商品价格历史对象**----------------
            GoodsPriceHistoryRecord goodsPriceHistoryRecord = new GoodsPriceHistoryRecord();
            // When the goods has no pool without a protocol, lastPrice stays unset in the record.
            if (null != prodPoolMap.get(String.valueOf(goods))) {
                goodsPriceHistoryRecord.setLastPrice(prodPoolMap.get(String.valueOf(goods)).getBigDecimal("taxprice"));
            }
            goodsPriceHistoryRecord.setGoodsId(goods);
            // Protocol and protocol entry are 0 because these uploads carry no protocol.
            goodsPriceHistoryRecord.setProtocolId(0L);
            goodsPriceHistoryRecord.setProtocolEntryId(0L);
            goodsPriceHistoryRecord.setAdjustdate(entry.getDate("cfmdate"));
            goodsPriceHistoryRecord.setAuditorg(entry.getLong("org"));
            goodsPriceHistoryRecord.setSrcBillId(entry.getString("id"));
            goodsPriceHistoryRecord.setSrcBillNo(entry.getString("billno"));
            goodsPriceHistoryRecord.setOrigin(entry.getString("origin"));
            // Origin "1" maps the source bill type to ent_prodrequest; every other origin,
            // including empty text, maps to pmm_prodaudit.
            if (entry.getString("origin").equals("1")) {//来源于供应商门户
                goodsPriceHistoryRecord.setSrcBillType("ent_prodrequest");
            } else {
                goodsPriceHistoryRecord.setSrcBillType("pmm_prodaudit");
            }
            goodsPriceHistoryRecord.setNote(entry.getString("note"));
            goodsPriceHistoryRecord.setCreateDate(entry.getDate("createtime"));
            goodsPriceHistoryRecord.setCreatorId(entry.getLong("creator"));
            goodsPriceHistoryRecord.setAuditDate(entry.getDate("cfmdate"));
            goodsPriceHistoryRecord.setAuditorId(entry.getLong("cfm"));
            goodsPriceHistoryRecords.add(goodsPriceHistoryRecord);
        }
        //更新商品档案
        QFilter qFilter = new QFilter("id", "in", prodIdAndProdPoolMap.keySet());
        // Loads all goods fields plus protocolentry.prodpool and protocolentry.protocol, because
        // updateNoProtocolProdPool saves the whole goods and follows those entries to the pools.
        String prodSelectFields = DynamicObjectUtil.getSelectfields("pmm_prodmanage", false);
        DynamicObject[] prodDynArray = BusinessDataServiceHelper.load("pmm_prodmanage", prodSelectFields + "," + "protocolentry.prodpool,protocolentry.protocol", new QFilter[]{qFilter});
        // Updates and saves goods and pools before the history is written; if the update throws,
        // no history record is written.
        updateNoProtocolProdPool(prodDynArray, prodIdAndProdPoolMap);

        // History is written last, once per audit row, so a goods with two tier rows gets two
        // records.
        PmmGoodsPriceService pmmGoodsPriceService = new PmmGoodsPriceServiceImpl();
        pmmGoodsPriceService.addGoodsPriceHistoryRecords(goodsPriceHistoryRecords);
    }

    /**
     * 有协议的商品操作
     */
    private void uploadProtocolProd(List<DynamicObject> prodAuditDynColl) {
        // Distinct goods and protocol ids, used both to audit the goods and to batch-load the
        // pools.
        Set<Long> prodIdSet = new HashSet<>(prodAuditDynColl.size());
        Set<Long> protocolIdSet = new HashSet<>(prodAuditDynColl.size());
        for (DynamicObject entry : prodAuditDynColl) {
            prodIdSet.add(entry.getLong("goods"));
            protocolIdSet.add(entry.getLong("protocolid"));
        }
        //商品审核
        auditProd(prodIdSet);
        // As in the refusal case, the two "in" filters load every goods-protocol combination; the
        // key lookup later keeps only exact matches.
        QFilter prodPoolQFilter = new QFilter("goods", "in", prodIdSet);
        prodPoolQFilter.and(new QFilter("protocol", "in", protocolIdSet));
        DynamicObject[] prodPoolDynColl = BusinessDataServiceHelper.load("pmm_prodpool", getProperties(), prodPoolQFilter.toArray());
        // For each goods, the set of "protocol_entry" texts already present in the pool. For
        // example, goods 12 pooled under protocol 34 entry 56 yields {"34_56"}.
        Map<Long, Set<String>> goodsAndProtocolMap = new HashMap<>(prodAuditDynColl.size());
        Map<String, DynamicObject> protocolIdAndProdPoolDynMap = new HashMap<>(prodPoolDynColl.length);
        // protocolId_LadderMap gathers tiers per key for existing pools and is applied by
        // setProtocolPoolLadderPrice. prodPoolDynUpdateList holds the existing pools that were
        // edited.
        Map<String, List<LadderPrice>> protocolId_LadderMap = new HashMap<>(prodPoolDynColl.length);
        List<DynamicObject> prodPoolDynUpdateList = new ArrayList<>(prodPoolDynColl.length);
        for (DynamicObject prodPoolDyn : prodPoolDynColl) {
            long goodsId = prodPoolDyn.getLong("goods_id");
            long protocolId = prodPoolDyn.getLong("protocol_id");
            // A pool without a protocol entry uses entry id 0, matching the 0 the audit row reads
            // when its entry is empty.
            long protocolentryId = 0;
            if (null != prodPoolDyn.get("protocolentry")) {
                protocolentryId = prodPoolDyn.getLong("protocolentry_id");
            }
            protocolIdAndProdPoolDynMap.put(prodPoolDyn.getString("goods_id") + prodPoolDyn.getLong("protocol_id") + protocolentryId, prodPoolDyn);
            //记录商品池中已存在的协议及协议分录
            Set<String> protocolSet = goodsAndProtocolMap.computeIfAbsent(goodsId, s -> new HashSet<>());
            protocolSet.add(protocolId + "_" + protocolentryId);
        }
        log.info("ProdPoolCommandServiceImpl.prodAuditCfm goodsAndProtocolMap:" + goodsAndProtocolMap.size());
        log.info("ProdPoolCommandServiceImpl.prodAuditCfm protocolIdAndProdPoolDynMap:" + protocolIdAndProdPoolDynMap.size());
        // Protocol org, visibility, purchase mode and status are needed only to fill pools that do
        // not exist yet.
        Map<Long, Map<String, Object>> protocolDataMap = getProtocolDataMap(protocolIdSet);
        log.info("ProdPoolCommandServiceImpl.prodAuditCfm protocolDataMap:" + SerializationUtils.toJsonString(protocolDataMap));

        //商品池
        Map<String, ProdPool> prodIdAndProdPoolMap = new HashMap<>(prodAuditDynColl.size());
        Set<ProdPool> prodPools = new HashSet<>(prodAuditDynColl.size());
        Set<String> uniqueKeys = new HashSet<>(1024);
        List<GoodsPriceHistoryRecord> goodsPriceHistoryRecords = new ArrayList<>(16);
        for (DynamicObject entry : prodAuditDynColl) {
            long goods = entry.getLong("goods");
            long protocolId = entry.getLong("protocolid");
            long protocolentryId = entry.getLong("protocolentry");
            //商品为空不处理
            if (goods == 0) {
                continue;
            }
            //-----------------***构造商品价格历史对象**----------------
            GoodsPriceHistoryRecord goodsPriceHistoryRecord = new GoodsPriceHistoryRecord();
            // A fresh ProdPool per row. In the existing-pool branch it only computes the status
            // from dates; in the new-pool branch it may be swapped for the one already mapped.
            ProdPool prodPool = new ProdPool();
            //有协议商品
            String key = entry.getString("goods") + entry.getString("protocolid") + entry.getString("protocolentry");
            //有协议商品池更新
            if (goodsAndProtocolMap.get(goods) != null && goodsAndProtocolMap.get(goods).contains(protocolId + "_" + protocolentryId)) {
                List<LadderPrice> ladderPrices = new ArrayList<>(1024);
                // Reuses the tier list already gathered for this key so tiers from every row of
                // the key end up together.
                if (null != protocolId_LadderMap.get(key)) {
                    ladderPrices = protocolId_LadderMap.get(key);
                }
                // Tiers are collected for every row of the key, including rows that stop below.
                // setProtocolPoolLadderPrice applies them after the loop.
                if (entry.getBigDecimal("ladprice").compareTo(BigDecimal.ZERO) > 0) {
                    LadderPrice ladderPrice = new LadderPrice();
                    ladderPrice.setLadprice(entry.getBigDecimal("ladprice"));
                    ladderPrice.setQtyfrom(entry.getBigDecimal("qtyfrom"));
                    ladderPrice.setQtyto(entry.getBigDecimal("qtyto"));
                    ladderPrices.add(ladderPrice);
                    protocolId_LadderMap.put(key, ladderPrices);

                }
                //有则跳过更新有协议商品池相关信息
                if (null != prodIdAndProdPoolMap.get(key)) {
                    continue;
                }
                DynamicObject prodPoolDyn = protocolIdAndProdPoolDynMap.get(key);
                // Read before setProtocolPoolInfo overwrites taxprice, so the history keeps the
                // pool's price from before this audit.
                goodsPriceHistoryRecord.setLastPrice(prodPoolDyn.getBigDecimal("taxprice"));
                //已处理过的商品池跳过
                if (uniqueKeys.contains(key)) {
                    continue;
                }
                // Copies prices, tax, unit and price dates from the row. Minimum order quantity,
                // lead time and audit org are set just after.
                setProtocolPoolInfo(prodPoolDyn, entry);

                prodPoolDyn.set("minorderqty", entry.getBigDecimal("minorderqty"));
                prodPoolDyn.set("leadtime", entry.getInt("leadtime"));

                prodPoolDyn.set("auditorg_id", entry.getLong("org"));

                // The ProdPool is filled only with org and dates so getStatusByEffectDate can
                // derive the status for the loaded pool.
                prodPool.setAuditOrgID(entry.getLong("org"));
                prodPool.setInvalidDate(entry.getDate("priceinvaliddate"));
                prodPool.setEffectDate(entry.getDate("priceeffectdate"));

                String statusByEffectDate = prodPool.getStatusByEffectDate();
                // mallstatus and effectstatus receive the same date-derived value.
                prodPoolDyn.set("mallstatus", statusByEffectDate);
                prodPoolDyn.set("effectstatus", statusByEffectDate);
                //添加需要修改的有协议的商品池
                prodPoolDynUpdateList.add(prodPoolDyn);
                // Records the key as edited; the pool itself is saved later through
                // prodPoolSoldOp.
                uniqueKeys.add(key);
            } else {
                //商品池中不存在，新建商品池
                Map<String, Object> protocolData = protocolDataMap.get(protocolId);
                prodPool.setMinOrderQty(entry.getBigDecimal("minorderqty"));
                prodPool.setLeadtime(entry.getInt("leadtime"));
                prodPool.setAuditOrgID(entry.getLong("org"));

                if (null != prodIdAndProdPoolMap.get(key)) {
                    //有了只要更新阶梯
                    prodPool = prodIdAndProdPoolMap.get(key);
                } else {
                    // Only the first row of a key fills the new pool from the row and protocol
                    // data and queues it for creation. Later rows reach the same object through
                    // the map.
                    setNewProtocolPoolInfo(entry, protocolData, goods, prodPool, protocolId);
                    prodPools.add(prodPool);
                }
                //阶梯价格
                if (entry.getBigDecimal("ladprice").compareTo(BigDecimal.ZERO) > 0) {
                    LadderPrice ladderPrice = new LadderPrice();
                    ladderPrice.setLadprice(entry.getBigDecimal("ladprice"));
                    ladderPrice.setQtyfrom(entry.getBigDecimal("qtyfrom"));
                    ladderPrice.setQtyto(entry.getBigDecimal("qtyto"));
                    if (prodPool.getLadderPrices() == null) {
                        List<LadderPrice> ladderPrices = new ArrayList<>(1024);
                        ladderPrices.add(ladderPrice);
                        prodPool.setLadderPrices(ladderPrices);
                    } else {
                        prodPool.getLadderPrices().add(ladderPrice);
                    }
                }
                //设置上一次的值
                goodsPriceHistoryRecord.setLastPrice(entry.getBigDecimal("entryentity.goods.taxprice"));
            }
            goodsPriceHistoryRecord.setGoodsId(goods);
            goodsPriceHistoryRecord.setProtocolId(protocolId);
            goodsPriceHistoryRecord.setProtocolEntryId(protocolentryId);
            goodsPriceHistoryRecord.setAdjustdate(entry.getDate("cfmdate"));
            goodsPriceHistoryRecord.setAuditorg(entry.getLong("org"));
            goodsPriceHistoryRecord.setSrcBillId(entry.getString("id"));
            goodsPriceHistoryRecord.setSrcBillNo(entry.getString("billno"));
            if (entry.getString("origin").equals("1")) {//来源于供应商门户
                goodsPriceHistoryRecord.setSrcBillType("ent_prodrequest");
            } else {
                goodsPriceHistoryRecord.setSrcBillType("pmm_prodaudit");
            }
            goodsPriceHistoryRecord.setOrigin(entry.getString("origin"));
            goodsPriceHistoryRecord.setNote(entry.getString("note"));
            goodsPriceHistoryRecord.setCreateDate(entry.getDate("createtime"));
            goodsPriceHistoryRecord.setCreatorId(entry.getLong("creator"));
            goodsPriceHistoryRecord.setAuditDate(entry.getDate("cfmdate"));
            goodsPriceHistoryRecord.setAuditorId(entry.getLong("cfm"));
            goodsPriceHistoryRecords.add(goodsPriceHistoryRecord);

            prodIdAndProdPoolMap.put(key, prodPool);
        }
        log.info("ProdPoolCommandServiceImpl.prodAuditCfm prodPools:" + SerializationUtils.toJsonString(prodPools));
        //生成新的商品池
        List<DynamicObject> prodPoolDynList = addNewProdPoolByProtocol(prodPools);
        //审核新的商品池
        auditProdPool(prodPoolDynList);
        //阶梯价格
        setProtocolPoolLadderPrice(prodPoolDynUpdateList, protocolId_LadderMap);
        // The edited existing pools go to the sold operation; no separate save of them appears in
        // this method.
        prodPoolSoldOp(prodPoolDynUpdateList.toArray(new DynamicObject[0]));

        PmmGoodsPriceService pmmGoodsPriceService = new PmmGoodsPriceServiceImpl();
        pmmGoodsPriceService.addGoodsPriceHistoryRecords(goodsPriceHistoryRecords);
    }

    /**
     * Rebuilds each edited pool's key from its loaded goods, protocol and entry references, in the
     * same concatenated form used in uploadProtocolProd, then rewrites its price entries.
     */
    private void setProtocolPoolLadderPrice(List<DynamicObject> prodPoolDynUpdateList, Map<String, List<LadderPrice>> protocolId_LadderMap) {
        for (DynamicObject info : prodPoolDynUpdateList) {
            DynamicObject goods = info.getDynamicObject("goods");
            DynamicObject protocol = info.getDynamicObject("protocol");
            // "0" matches the entry id 0 used for pools without a protocol entry, so keys line up
            // on both sides.
            String protocolentryId = "0";
            DynamicObject protocolentry = info.getDynamicObject("protocolentry");
            if (null != protocolentry) {
                protocolentryId = protocolentry.getString("id");
            }
            // A pool missing its goods or protocol reference keeps its price entries as loaded.
            if (null != goods && null != protocol) {
                String key = goods.getString("id") + protocol.getString("id") + protocolentryId;
                // A key with gathered tiers replaces the price entries. A key without tiers clears
                // them and sets price type A, so stale tiers from an earlier audit do not stay.
                if (null != protocolId_LadderMap.get(key)) {
                    List<LadderPrice> ladderPrices = protocolId_LadderMap.get(key);
                    DynamicObjectCollection priceentry = info.getDynamicObjectCollection("priceentry");
                    // Cleared before adding, so the new tiers replace the old ones instead of
                    // appending to them.
                    priceentry.clear();
                    if (ladderPrices != null && ladderPrices.size() != 0) {
                        // Sorted by ascending qtyfrom so price rows are stored in quantity order.
                        // For example, tiers starting at 50 and at 1 are written 1 first, then 50.
                        ladderPrices = ladderPrices.stream().sorted(Comparator.comparing(LadderPrice::getQtyfrom)).collect(Collectors.toList());

                        for (LadderPrice price : ladderPrices) {
                            DynamicObject priceEntry = priceentry.addNew();
                            priceEntry.set("qtyfrom", price.getQtyfrom());
                            priceEntry.set("qtyto", price.getQtyto());
                            priceEntry.set("ladprice", price.getLadprice());
                        }
                        // "B" marks tiered pricing and "A" marks a single price; the type follows
                        // whether any tier was written.
                        info.set("pricetype", "B");
                    } else {
                        info.set("priceentry", priceentry);
                        info.set("pricetype", "A");
                    }
                } else {
                    DynamicObjectCollection priceentry = info.getDynamicObjectCollection("priceentry");
                    priceentry.clear();
                    info.set("priceentry", priceentry);
                    info.set("pricetype", "A");
                }

            }
        }
    }


    /**
     * Copies only price, tax, unit and price dates from the audit row to an existing pool;
     * identity fields and visibility are left as they are.
     */
    private void setProtocolPoolInfo(DynamicObject prodPoolDyn, DynamicObject entry) {
        prodPoolDyn.set("taxprice", entry.get("taxprice"));
        prodPoolDyn.set("taxrateid", entry.get("taxrateid"));
        prodPoolDyn.set("taxrate", entry.get("taxrate"));
        prodPoolDyn.set("unit", entry.get("unit"));
        prodPoolDyn.set("price", entry.get("price"));
        prodPoolDyn.set("priceeffectdate", entry.get("priceeffectdate"));
        prodPoolDyn.set("priceinvaliddate", entry.get("priceinvaliddate"));
    }

    /**
     * Fills a new ProdPool from the audit row for prices, unit, name, dates and plan, and from the
     * protocol data for orgs, purchase mode, visibility and status. The unchecked casts rely on
     * the value types getProtocolDataMap stores.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void setNewProtocolPoolInfo(DynamicObject entry, Map<String, Object> protocolData, long goods, ProdPool prodPool, long protocolId) {
        prodPool.setTaxPrice(entry.getBigDecimal("taxprice"));
        prodPool.setTaxRateID(entry.getLong("taxrateid"));
        prodPool.setTaxRate(entry.getBigDecimal("taxrate"));
        prodPool.setPrice(entry.getBigDecimal("price"));

        // Both the create and the audit org are the protocol's org, not the org on the audit bill.
        prodPool.setCreateOrgID((Long) protocolData.get("auditOrgID"));
        prodPool.setAuditOrgID((Long) protocolData.get("auditOrgID"));
        prodPool.setPlatform(EcPlatformEnum.ECPLATFORM_SELF.getVal());
        prodPool.setProtocolEntryID(entry.getLong("protocolentry"));
        prodPool.setUnit(entry.getLong("unit"));
        prodPool.setName(entry.getString("goodsname"));
        prodPool.setProductId(goods);
        prodPool.setEffectDate(entry.getDate("priceeffectdate"));
        prodPool.setInvalidDate(entry.getDate("priceinvaliddate"));
        prodPool.setCentralPurType((String) protocolData.get("purMode"));
        prodPool.setIsGoodVisible((Boolean) protocolData.get("isGoodVisible"));
        prodPool.setProtocolId(protocolId);
        prodPool.setPurPlanId(entry.getLong("purplan"));
        //按协议分录区分可见组织
        if (null != protocolData.get("entryOrg")) {
            Map<Long, List<Long>> entryOrgs = (Map<Long, List<Long>>) protocolData.get("entryOrg");
            Long protocolEntryId = 0L;
            // The row's protocolentry value is read as a reference object or as a plain id,
            // whichever it holds.
            if (entry.get("protocolentry") instanceof DynamicObject) {
                protocolEntryId = entry.getDynamicObject("protocolentry").getLong("id");
            } else {
                protocolEntryId = entry.getLong("protocolentry");
            }
            if (protocolEntryId != 0) {
                prodPool.setOrgIdList(entryOrgs.get(protocolEntryId));
            }
        } else {
            // This list is empty when the protocol makes the goods visible to all.
            prodPool.setOrgIdList((List<Long>) protocolData.get("orgIdList"));
        }

        prodPool.setProtocolStatus((String) protocolData.get("protocolStatus"));
    }

    /**
     * 下载的处理
     */
    private void downloadAgreeHandle(List<DynamicObject> prodAuditDynColl) {
        // Gathers goods and protocol ids for the batch query, the goods without a protocol for the
        // goods-record download, and exact goods-protocol-entry keys for narrowing.
        List<Long> noProtocolProdIds = new ArrayList<>(prodAuditDynColl.size());
        List<Long> goodsIds = new ArrayList<>(prodAuditDynColl.size());//商品id
        List<Long> protocolIds = new ArrayList<>(prodAuditDynColl.size());//协议id
        Set<String> goodsAndProtocolIds = new HashSet<>(prodAuditDynColl.size());
        for (DynamicObject prodAudit : prodAuditDynColl) {
            goodsIds.add(prodAudit.getLong("goods"));
            protocolIds.add(prodAudit.getLong("protocolid"));
            // A protocol id of 0 means the goods itself must also be downloaded, not only its
            // pool.
            if (0L == prodAudit.getLong("protocolid")) {
                noProtocolProdIds.add(prodAudit.getLong("goods"));
            }
            long protocolentryId = 0;
            if (null != prodAudit.get("protocolentry")) {
                protocolentryId = prodAudit.getLong("protocolentry");
            }
            // Same concatenated key form as elsewhere, with entry 0 when the row has no protocol
            // entry.
            goodsAndProtocolIds.add(prodAudit.getString("goods") + prodAudit.getString("protocolid") + protocolentryId);

        }
        // The cross-product filter is narrowed by the key check below, so only pools of the exact
        // audited combinations are downloaded.
        QFilter prodPoolQFilter = new QFilter("goods", "in", goodsIds);
        prodPoolQFilter.and(new QFilter("protocol", "in", protocolIds));
        DynamicObjectCollection prodPoolDynColl = QueryServiceHelper.query("pmm_prodpool", "id,goods,protocol,protocolentry", prodPoolQFilter.toArray());
        List<Long> prodPoolIds = new ArrayList<>(prodPoolDynColl.size());
        for (DynamicObject prodPool : prodPoolDynColl) {
            if (goodsAndProtocolIds.contains(prodPool.getString("goods") + prodPool.getString("protocol") + prodPool.getString("protocolentry"))) {
                prodPoolIds.add(prodPool.getLong("id"));
            }
        }
        // Pools are downloaded first, then the goods without a protocol.
        downloadProdPool(noProtocolProdIds, prodPoolIds);
    }

    /**
     * 下载商品池
     *
     * @param noProtocolProdIds 商品id
     * @param prodPoolIds       商品池id
     */
    private void downloadProdPool(List<Long> noProtocolProdIds, List<Long> prodPoolIds) {
        // Operation options skip the permission check, relax strict mode and suppress messages;
        // both download calls below share them.
        OperateOption option = OperateOption.create();
        option.setVariableValue("ishasright", String.valueOf(true));
        option.setVariableValue("isStrict", String.valueOf(false));
        option.setVariableValue("isshowmessage", String.valueOf(false));
        // A failed result is passed to CommonUtil.check, and the goods download below runs only
        // after that returns.
        OperationResult operationResult = OperationServiceHelper.executeOperate("download", "pmm_prodpool", prodPoolIds.toArray(new Object[0]), option);
        if (!operationResult.isSuccess()) {
            CommonUtil.check(operationResult);
        }
        // The goods download is skipped when every agreed download carried a protocol.
        if (!noProtocolProdIds.isEmpty()) {
            OperationResult operationResult1 = OperationServiceHelper.executeOperate("download", "pmm_prodmanage", noProtocolProdIds.toArray(new Object[0]), option);
            if (!operationResult1.isSuccess()) {
                CommonUtil.check(operationResult1);
            }
        }

    }

    /**
     * 通过协议商品生成商品池
     */
    @Override
    public List<DynamicObject> addNewProdPoolByProtocol(Set<ProdPool> prodPools) {
        // Builds one unsaved pmm_prodpool object per ProdPool. Persisting them is the caller's
        // job, here auditProdPool.
        List<DynamicObject> newProdPoolDynList = new ArrayList<>(prodPools.size());
        for (ProdPool prodPool : prodPools) {
            DynamicObject newProdPoolDyn = BusinessDataServiceHelper.newDynamicObject("pmm_prodpool");
            newProdPoolDyn.set("name", prodPool.getName());
            // Fields with the _id suffix set references by id, so no referenced object needs to be
            // loaded.
            newProdPoolDyn.set("goods_id", prodPool.getProductId());
            newProdPoolDyn.set("taxprice", prodPool.getTaxPrice());
            newProdPoolDyn.set("taxrateid_id", prodPool.getTaxRateID());
            newProdPoolDyn.set("taxrate", prodPool.getTaxRate());
            newProdPoolDyn.set("price", prodPool.getPrice());
            newProdPoolDyn.set("unit", prodPool.getUnit());
            newProdPoolDyn.set("createorg_id", prodPool.getCreateOrgID());
            newProdPoolDyn.set("auditorg_id", prodPool.getAuditOrgID());
            newProdPoolDyn.set("purplan_id", prodPool.getPurPlanId());
            newProdPoolDyn.set("protocolentry_id", prodPool.getProtocolEntryID());
            newProdPoolDyn.set("platform", prodPool.getPlatform());
            newProdPoolDyn.set("enable", "1");
            newProdPoolDyn.set("creator", UserServiceHelper.getCurrentUserId());
            // The status comes from the price dates; an invalid status also hides the pool from
            // sale, while any other status puts it on sale.
            newProdPoolDyn.set("mallstatus", prodPool.getStatusByEffectDate());
            if (ProdEffectStatusEnum.INVALID.getVal().equals(prodPool.getStatusByEffectDate())) {
                newProdPoolDyn.set("salestatus", SaleStatusEnum.HIDE.getVal());
            } else {
                newProdPoolDyn.set("salestatus", SaleStatusEnum.SALE.getVal());
            }
            newProdPoolDyn.set("effectstatus", prodPool.getStatusByEffectDate());
            newProdPoolDyn.set("centralpurtype", prodPool.getCentralPurType());
            newProdPoolDyn.set("isgoodvisible", prodPool.getIsGoodVisible());
            newProdPoolDyn.set("protocol_id", prodPool.getProtocolId());

            newProdPoolDyn.set("priceeffectdate", prodPool.getEffectDate());
            newProdPoolDyn.set("priceinvaliddate", prodPool.getInvalidDate());
            newProdPoolDyn.set("minorderqty", prodPool.getMinOrderQty());
            newProdPoolDyn.set("leadtime", prodPool.getLeadtime());
            // One visibility row per org in the ProdPool's org list.
            DynamicObjectCollection prodPoolEntryEntity = newProdPoolDyn.getDynamicObjectCollection("entryentity");

            List<Long> orgIdList = prodPool.getOrgIdList();
            for (Long orgId : orgIdList) {
                DynamicObject newProdPoolEntryEntity = prodPoolEntryEntity.addNew();
                newProdPoolEntryEntity.set("orgname_id", orgId);
            }

            // Same tier rule as for existing pools: sorted tiers give type B, no tiers give an
            // empty entry list and type A.
            List<LadderPrice> ladderPrices = prodPool.getLadderPrices();
            DynamicObjectCollection priceentry = newProdPoolDyn.getDynamicObjectCollection("priceentry");
            priceentry.clear();
            if (ladderPrices != null && ladderPrices.size() != 0) {
                ladderPrices = ladderPrices.stream().sorted(Comparator.comparing(LadderPrice::getQtyfrom)).collect(Collectors.toList());

                for (LadderPrice price : ladderPrices) {
                    DynamicObject priceEntry = priceentry.addNew();
                    priceEntry.set("qtyfrom", price.getQtyfrom());
                    priceEntry.set("qtyto", price.getQtyto());
                    priceEntry.set("ladprice", price.getLadprice());
                }
                newProdPoolDyn.set("pricetype", "B");
            } else {
                newProdPoolDyn.set("priceentry", priceentry);
                newProdPoolDyn.set("pricetype", "A");
            }
            newProdPoolDynList.add(newProdPoolDyn);
        }
        return newProdPoolDynList;
    }

    /**
     * 正常商品转商品池
     */
    @Override
    public List<DynamicObject> addNoProtocolProdPool(Set<Long> productIds) {
        //普通商品
        String selectProperties = "id,name,taxprice,createorg,taxrateid,taxrate,price,unit,protocolentry.protocol,protocolentry.prodpool";
        DynamicObject[] prodDynArray = BusinessDataServiceHelper.load("pmm_prodmanage", selectProperties, new QFilter[]{new QFilter("id", "in", productIds)});
        List<DynamicObject> newProdPoolDynList = new ArrayList<>(prodDynArray.length);
        Map<Long, DynamicObject> updateProdPoolDynMap = new HashMap<>(prodDynArray.length);
        // Goods with no protocol entry get a new unsaved pool, which is returned. Goods whose
        // first entry has no protocol have that linked pool refreshed now. Goods whose first entry
        // has a protocol are left as they are.
        for (DynamicObject prodDyn : prodDynArray) {
            DynamicObjectCollection protocolEntry = prodDyn.getDynamicObjectCollection("protocolentry");
            if (protocolEntry.isEmpty()) {
                DynamicObject newProdPoolDyn = createNewProdPoolDyn(prodDyn);
                newProdPoolDynList.add(newProdPoolDyn);
            } else {
                if (protocolEntry.get(0).get("protocol") == null) {
                    // Keyed by the linked pool id so updateProdPoolByProd can find the goods for
                    // each loaded pool.
                    updateProdPoolDynMap.put(protocolEntry.get(0).getDynamicObject("prodpool").getLong("id"), prodDyn);
                }
            }
        }
        updateProdPoolByProd(updateProdPoolDynMap);
        return newProdPoolDynList;
    }

    /**
     * 审核商品池
     */
    @Override
    public List<Object> auditProdPool(List<DynamicObject> newProdPoolDynList) {
        // Returns at once on an empty list, so callers with no new pools run no operations.
        if (newProdPoolDynList.isEmpty()) {
            return new ArrayList<>();
        }

        OperateOption option = OperateOption.create();
        option.setVariableValue("ishasright", String.valueOf(true));//跳过修改权限校验
        option.setVariableValue("isStrict", String.valueOf(false));

        // Save, submit and audit run in turn. Each step acts only on the ids the previous step
        // reported as successful, and any failure throws KDBizException with a localized reason
        // plus the error details.
        OperationResult saveOpRes = OperationServiceHelper.executeOperate("save", "pmm_prodpool", newProdPoolDynList.toArray(new DynamicObject[0]), option);
        if (!saveOpRes.isSuccess()) {
            String msg = ResManager.loadKDString("商品池保存失败，原因：", "PmmProdPoolUtil_0", "scm-pmm-common", new Object[0]);
            throw new KDBizException(msg + ExceptionUtil.getErrorInfoDetails(saveOpRes.getAllErrorOrValidateInfo()));
        }
        OperationResult submitOpRes = OperationServiceHelper.executeOperate("submit", "pmm_prodpool", saveOpRes.getSuccessPkIds().toArray(), option);
        if (!submitOpRes.isSuccess()) {
            String msg = ResManager.loadKDString("商品池提交失败，原因：", "PmmProdPoolUtil_1", "scm-pmm-common", new Object[0]);
            throw new KDBizException(msg + ExceptionUtil.getErrorInfoDetails(submitOpRes.getAllErrorOrValidateInfo()));
        }

        OperationResult auditOpRes = OperationServiceHelper.executeOperate("audit", "pmm_prodpool", submitOpRes.getSuccessPkIds().toArray(), option);
        if (!auditOpRes.isSuccess()) {
            String msg = ResManager.loadKDString("商品池审核失败，原因：", "PmmProdPoolUtil_2", "scm-pmm-common", new Object[0]);
            throw new KDBizException(msg + ExceptionUtil.getErrorInfoDetails(auditOpRes.getAllErrorOrValidateInfo()));
        }

        // Returns the ids of the pools that passed audit.
        return auditOpRes.getSuccessPkIds();
    }

    /**
     * 正常商品更新商品池
     */
    private void updateNoProtocolProdPool(DynamicObject[] prodDynArray, Map<Long, ProdPool> prodIdAndProdPoolMap) {
        // Every goods record was loaded by the map's keys, so each one finds its merged ProdPool.
        List<Long> prodPoolIdList = new ArrayList<>(prodDynArray.length);
        for (DynamicObject prodDyn : prodDynArray) {
            ProdPool prodPool = prodIdAndProdPoolMap.get(prodDyn.getLong("id"));
            // shopprice and taxprice both take the tax price from the audit; mallstatus follows
            // the price dates.
            prodDyn.set("shopprice", prodPool.getTaxPrice());
            prodDyn.set("taxprice", prodPool.getTaxPrice());
            prodDyn.set("price", prodPool.getPrice());
            prodDyn.set("mallstatus", prodPool.getStatusByEffectDate());
            // Every protocol entry without protocol adds its pool id, whereas addNoProtocolProdPool
            // looks only at the first entry. Pools of a protocol are left to their own uploads.
            DynamicObjectCollection protocolEntry = prodDyn.getDynamicObjectCollection("protocolentry");
            for (DynamicObject entry : protocolEntry) {
                if (entry.get("protocol") == null) {
                    prodPoolIdList.add(entry.getDynamicObject("prodpool").getLong("id"));
                }
            }
        }

        // The goods save skips validation and the permission check; a failure throws before any
        // pool is changed.
        OperateOption option = OperateOption.create();
        option.setVariableValue("ignoreValidation", String.valueOf(Boolean.TRUE));
        option.setVariableValue("ishasright", String.valueOf(Boolean.TRUE));
        OperationResult operationResult = OperationServiceHelper.executeOperate("save", "pmm_prodmanage", prodDynArray, option);
        if (!operationResult.isSuccess()) {
            String errorInfoDetails = ExceptionUtil.getErrorInfoDetails(operationResult.getAllErrorOrValidateInfo());
            throw new KDBizException(errorInfoDetails);
        }

        log.info("ProdPoolCommandServiceImpl.prodAuditCfm prodPoolIdList:" + SerializationUtils.toJsonString(prodPoolIdList));

        // Loads the linked pools with the shared field list so prices, dates and tier entries can
        // be rewritten.
        QFilter qFilter = new QFilter("id", "in", prodPoolIdList);
        DynamicObject[] prodPoolDynArray = BusinessDataServiceHelper.load("pmm_prodpool", getProperties(), new QFilter[]{qFilter});
        for (DynamicObject prodPoolDyn : prodPoolDynArray) {
            // Pools are matched back to their ProdPool through the goods reference, not through
            // the pool id.
            ProdPool prodPool = prodIdAndProdPoolMap.get(prodPoolDyn.getLong("goods_id"));
            prodPoolDyn.set("taxprice", prodPool.getTaxPrice());
            prodPoolDyn.set("price", prodPool.getPrice());
            String statusByEffectDate = prodPool.getStatusByEffectDate();
            prodPoolDyn.set("mallstatus", statusByEffectDate);
            prodPoolDyn.set("effectstatus", statusByEffectDate);
            prodPoolDyn.set("priceeffectdate", prodPool.getEffectDate());
            prodPoolDyn.set("priceinvaliddate", prodPool.getInvalidDate());
            prodPoolDyn.set("minorderqty", prodPool.getMinOrderQty());
            prodPoolDyn.set("leadtime", prodPool.getLeadtime());
            prodPoolDyn.set("auditorg_id", prodPool.getAuditOrgID());
            List<LadderPrice> ladderPrices = prodPool.getLadderPrices();
            DynamicObjectCollection priceentry = prodPoolDyn.getDynamicObjectCollection("priceentry");
            // Old tiers are cleared, then replaced by the audited tiers in qtyfrom order, or left
            // empty with price type A.
            priceentry.clear();
            if (ladderPrices != null && ladderPrices.size() != 0) {
                ladderPrices = ladderPrices.stream().sorted(Comparator.comparing(LadderPrice::getQtyfrom)).collect(Collectors.toList());
                for (LadderPrice price : ladderPrices) {
                    DynamicObject priceEntry = priceentry.addNew();
                    priceEntry.set("qtyfrom", price.getQtyfrom());
                    priceEntry.set("qtyto", price.getQtyto());
                    priceEntry.set("ladprice", price.getLadprice());
                }
                prodPoolDyn.set("pricetype", "B");
            } else {
                prodPoolDyn.set("priceentry", priceentry);
                prodPoolDyn.set("pricetype", "A");
            }
        }
        // The refreshed pools go to the sold operation; no separate save appears here.
        prodPoolSoldOp(prodPoolDynArray);
    }

    /**
     * 添加新的商品池
     */
    private DynamicObject createNewProdPoolDyn(DynamicObject prodDyn) {
        // A pool built from a goods record starts in temporary mall status, hidden from sale, in
        // saved bill status, visible to all and ineffective.
        DynamicObject newProdPoolDyn = BusinessDataServiceHelper.newDynamicObject("pmm_prodpool");
        newProdPoolDyn.set("name", prodDyn.getString("name"));
        newProdPoolDyn.set("goods", prodDyn);
        newProdPoolDyn.set("taxprice", prodDyn.get("taxprice"));
        newProdPoolDyn.set("taxrateid", prodDyn.get("taxrateid"));
        newProdPoolDyn.set("taxrate", prodDyn.get("taxrate"));
        newProdPoolDyn.set("price", prodDyn.get("price"));
        newProdPoolDyn.set("createorg", prodDyn.get("createorg"));
        // The audit org is taken from the goods' create org, just as the create org is.
        newProdPoolDyn.set("auditorg", prodDyn.get("createorg"));
        newProdPoolDyn.set("mallstatus", MallStatusEnum.TEMPSTATUS.getVal());
        newProdPoolDyn.set("salestatus", SaleStatusEnum.HIDE.getVal());
        newProdPoolDyn.set("unit", prodDyn.get("unit"));
        newProdPoolDyn.set("platform", EcPlatformEnum.ECPLATFORM_SELF.getVal());
        newProdPoolDyn.set("enable", "1");
        newProdPoolDyn.set("status", BillStatusEnum.SAVE.getVal());
        newProdPoolDyn.set("isgoodvisible", Boolean.TRUE);
        newProdPoolDyn.set("centralpurtype", "1");
        newProdPoolDyn.set("creator", UserServiceHelper.getCurrentUserId());
        newProdPoolDyn.set("effectstatus", ProdEffectStatusEnum.INEFFECTIVE.getVal());
        return newProdPoolDyn;
    }

    /**
     * 更新商品池，此商品池通过商品生成
     */
    private void updateProdPoolByProd(Map<Long, DynamicObject> updateProdPoolDynMap) {
        // Returns early on an empty map so no load or operation runs.
        if (updateProdPoolDynMap.isEmpty()) {
            return;
        }
        // Loads the listed pool fields plus the shared field list needed by the sold operation.
        DynamicObject[] prodPoolArray = BusinessDataServiceHelper.load("pmm_prodpool", "id,name,goods,taxprice,taxrateid,taxrate,price,unit,createorg,auditorg," + getProperties(), new QFilter[]{new QFilter("id", "in", updateProdPoolDynMap.keySet())});
        for (DynamicObject prodPoolDyn : prodPoolArray) {
            // The map key is the pool id, so each loaded pool finds the goods record it was linked
            // from.
            DynamicObject prodDyn = updateProdPoolDynMap.get(prodPoolDyn.getLong("id"));
            prodPoolDyn.set("taxprice", prodDyn.get("taxprice"));
            prodPoolDyn.set("taxrateid", prodDyn.get("taxrateid"));
            prodPoolDyn.set("taxrate", prodDyn.get("taxrate"));
            prodPoolDyn.set("price", prodDyn.get("price"));
            prodPoolDyn.set("unit", prodDyn.get("unit"));
            prodPoolDyn.set("createorg", prodDyn.get("createorg"));
            prodPoolDyn.set("auditorg", prodDyn.get("createorg"));
        }
        prodPoolSoldOp(prodPoolArray);
    }

    /**
     * 获取协议相关数据
     */
    private Map<Long, Map<String, Object>> getProtocolDataMap(Set<Long> protocolIdSet) {
        // Two passes: the first reads the protocol header and visible-org entries for each
        // protocol; the second adds per-entry orgs for protocols flagged differentarea.
        DynamicObject[] protocolDynColl = BusinessDataServiceHelper.load("pmm_protocol",
                "id,org,protocolstatus,effectdate,invaliddate,purmode,isgoodvisible,entryentity.orgname,differentarea", new QFilter[]{new QFilter("id", "in", protocolIdSet)});
        Map<Long, Map<String, Object>> protocolDataMap = new HashMap<>(protocolDynColl.length);
        Set<Long> differentProtocolIds = new HashSet<>(1024);
        for (DynamicObject protocolDyn : protocolDynColl) {

            // These protocols get per-entry visible orgs in the second pass.
            if (protocolDyn.getBoolean("differentarea")) {
                differentProtocolIds.add(protocolDyn.getLong("id"));
            }
            Map<String, Object> dataMap = protocolDataMap.computeIfAbsent(protocolDyn.getLong("id"), s -> new HashMap<>());
            dataMap.put("effectDate", protocolDyn.get("effectdate"));
            dataMap.put("invalidDate", protocolDyn.get("invaliddate"));
            dataMap.put("purMode", protocolDyn.get("purmode"));
            dataMap.put("isGoodVisible", protocolDyn.get("isgoodvisible"));
            // auditOrgID comes from the protocol's org and is used as both create and audit org of
            // new pools.
            dataMap.put("auditOrgID", protocolDyn.getLong("org_id"));
            dataMap.put("protocolStatus", protocolDyn.getString("protocolstatus"));
            DynamicObjectCollection entryEntity = protocolDyn.getDynamicObjectCollection("entryentity");
            //可见组织集合
            List<Long> orgIdList = new ArrayList<>(entryEntity.size());
            //非全部可见时取分录中的可见组织
            if (!protocolDyn.getBoolean("isgoodvisible")) {
                entryEntity.forEach(entry -> orgIdList.add(entry.getLong("orgname_id")));
            }
            dataMap.put("orgIdList", orgIdList);
        }
        //按分录区分可见组织的协议
        if (differentProtocolIds.size() > 0) {
            QFilter qFilter = new QFilter("id", "in", differentProtocolIds);
            String selectors = "id,effectdate,invaliddate,purmode,entryentity1.id,entryentity1.purplanid,entryentity1.purorg,differentarea";
            // One row per entryentity1 row of each flagged protocol, giving its entry id, purchase
            // plan and purchasing org.
            DynamicObjectCollection pmmProtocols = QueryServiceHelper.query("pmm_protocol", selectors, qFilter.toArray());
            // purPlanId_OrgsMap unions purchasing orgs by purchase plan across all rows read,
            // entryId_purPlanIdMap links entries to plans, and id_EntryIdsMap lists entries per
            // protocol.
            Map<Long, Set<Long>> purPlanId_OrgsMap = new HashMap<>(1024);
            Map<Long, Long> entryId_purPlanIdMap = new HashMap<>(1024);
            Map<Long, List<Long>> id_EntryIdsMap = new HashMap<>(1024);
            for (DynamicObject row : pmmProtocols) {
                Long id = row.getLong("id");
                Long entryId = row.getLong("entryentity1.id");
                Long purplanid = row.getLong("entryentity1.purplanid");
                Long purorg = row.getLong("entryentity1.purorg");
                Set<Long> orgIds = new HashSet<>(1024);
                if (null != purPlanId_OrgsMap.get(purplanid)) {
                    orgIds = purPlanId_OrgsMap.get(purplanid);
                }
                // Entries sharing a plan share its orgs. For example, entries 101 and 102 both on
                // plan 9, with orgs 5 and 6, each resolve to orgs {5, 6}.
                orgIds.add(purorg);
                purPlanId_OrgsMap.put(purplanid, orgIds);
                entryId_purPlanIdMap.put(entryId, purplanid);
                List<Long> entryIds = new ArrayList<>(1024);
                if (null != id_EntryIdsMap.get(id)) {
                    entryIds = id_EntryIdsMap.get(id);
                }
                entryIds.add(entryId);
                id_EntryIdsMap.put(id, entryIds);
            }

            Map<Long, Map<Long, List<Long>>> id_EntryOrgMap = new HashMap<>(1024);
            for (Map.Entry<Long, List<Long>> map : id_EntryIdsMap.entrySet()) {
                List<Long> entryIds = map.getValue();
                Map<Long, List<Long>> entryId_orgIdsMap = new HashMap<>(1024);
                for (Long entryId : entryIds) {
                    if (null != entryId_purPlanIdMap.get(entryId)) {
                        // Copies the plan's org set into a new list, so each entry gets its own
                        // list; the order follows the HashSet.
                        entryId_orgIdsMap.put(entryId, new ArrayList<>(purPlanId_OrgsMap.get(entryId_purPlanIdMap.get(entryId))));
                    }
                }
                id_EntryOrgMap.put(map.getKey(), entryId_orgIdsMap);
            }
            // Only protocols found by the second query get an entryOrg map, and
            // setNewProtocolPoolInfo prefers that map over orgIdList.
            for (Map.Entry<Long, Map<String, Object>> map : protocolDataMap.entrySet()) {
                // Protocols found by the second query get an entryOrg map keyed by entry id.
                if (null != id_EntryOrgMap.get(map.getKey())) {
                    map.getValue().put("entryOrg", id_EntryOrgMap.get(map.getKey()));
                }
            }
        }
        return protocolDataMap;
    }

    /**
     * 删除指定商品在商品池的关联关系
     */
    @Override
    public void deleteProdPoolRelation(Set<Long> productIds) {
        // Only pools whose goods is not yet audited lose their link; pools of audited goods keep
        // it.
        QFilter qFilter = new QFilter("goods", "in", productIds);
        qFilter.and(new QFilter("goods.status", "!=", BillStatusEnum.AUDIT.getVal()));
        //通过商品删除关联关系
        DynamicObject[] prodPools = BusinessDataServiceHelper.load("pmm_prodpool", "goods", qFilter.toArray());
        // Returns early when nothing matches, so no save is attempted.
        if (prodPools.length == 0) {
            return;
        }
        for (DynamicObject prodPool : prodPools) {
            // Clearing the goods reference removes the link while the pool row itself stays.
            prodPool.set("goods", null);
        }
        SRMStoreDataTraceHelper.saveStoreData(prodPools);
    }

    /**
     * 商品池生效的操作
     */
    private void prodPoolSoldOp(DynamicObject[] dynamicObjects) {
        // Skips the permission check and relaxes strict mode; the result is passed to
        // CommonUtil.check.
        OperateOption option = OperateOption.create();
        option.setVariableValue("ishasright", String.valueOf(true));//跳过修改权限校验
        option.setVariableValue("isStrict", String.valueOf(false));
        CommonUtil.check(OperationServiceHelper.executeOperate("sold", "pmm_prodpool", dynamicObjects, option));
    }

    /**
     * 商品档案商品审核
     */
    private void auditProd(Set<Long> prodIdSet) {
        // Only goods not yet audited are selected, so already audited goods are never
        // re-submitted.
        QFilter prodQFilter = new QFilter("id", "in", prodIdSet);
        prodQFilter.and(new QFilter("status", "!=", BillStatusEnum.AUDIT.getVal()));//未审核的商品
        DynamicObjectCollection prods = QueryServiceHelper.query("pmm_prodmanage", "id,status", prodQFilter.toArray());
        if (!prods.isEmpty()) {
            OperateOption option = OperateOption.create();
            option.setVariableValue("ishasright", String.valueOf(true));
            option.setVariableValue("isStrict", String.valueOf(false));
            Set<Long> prodIds = new HashSet<>(prods.size());
            Set<Long> submitProdIds = new HashSet<>(prods.size());
            prods.forEach(prod1 -> prodIds.add(prod1.getLong("id")));
            for (DynamicObject prod : prods) {
                String status = prod.getString("status");
                //状态为保存，需要先提交再审核
                if (BillStatusEnum.SAVE.getVal().equals(status)) {
                    submitProdIds.add(prod.getLong("id"));
                }
                prodIds.add(prod.getLong("id"));
            }
            // Submit runs before audit, so saved goods are submitted by the time the audit
            // operation sees them.
            if (!submitProdIds.isEmpty()) {
                CommonUtil.check(OperationServiceHelper.executeOperate("submit", "pmm_prodmanage", submitProdIds.toArray(), option));
            }
            // Audits every selected goods, whether it was just submitted or already in submitted
            // status.
            CommonUtil.check(OperationServiceHelper.executeOperate("audit", "pmm_prodmanage", prodIds.toArray(), option));
        }
    }

    /**
     * 属性名
     */
    private String getProperties() {
        // Shared field list for pool loads. It includes the priceentry tier fields and
        // entryentity.orgname so those collections are loaded when tiers and visibility are
        // rewritten.
        return "pricetype,id,goods,taxprice,taxrateid,taxrate,unit,price,effectstatus,priceeffectdate,"
                + "priceinvaliddate,auditorg,minorderqty,leadtime,salestatus,isgoodvisible,entryentity.orgname,"
                + "mallstatus,protocol,priceentry.qtyfrom,priceentry.qtyto,priceentry.ladprice,protocolentry";
    }
}
