package kd.scm.pmm.business.service;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.pmm.business.model.prodpool.ProdPool;

/**
 * Commands on the goods pool: confirming goods audit bills, and building, auditing and unlinking
 * pools.
 */
public interface ProdPoolCommandService {

    /**
     * 商品审核单确认后业务
     */
    void prodAuditCfm(List<Long> prodAuditId);

    /**
     * 通过协议商品生成商品池，未保存
     */
    List<DynamicObject> addNewProdPoolByProtocol(Set<ProdPool> prodPools);

    /**
     * 正常商品转商品池，新商品池未保存
     */
    List<DynamicObject> addNoProtocolProdPool(Set<Long> productIds);

    /**
     * 保存、提交并审核商品池，返回审核通过的id
     */
    List<Object> auditProdPool(List<DynamicObject> newProdPoolDynList);

    /**
     * 删除指定商品在商品池的关联关系
     */
    void deleteProdPoolRelation(Set<Long> productIds);
}
