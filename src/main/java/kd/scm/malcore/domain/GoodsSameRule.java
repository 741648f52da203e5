package kd.scm.malcore.domain;

import java.util.List;

import kd.scm.common.es.storage.EsFilterField;

/**
 * The same-goods rule as the goods search applies it: its flags, and the filter and sort for
 * goods of the same kind.
 */
public class GoodsSameRule {

    private boolean similar;

    private boolean samekind;

    private List<EsFilterField> esFilterFields;

    private String sort;

    public boolean isSimilar() {
        return similar;
    }

    public void setSimilar(boolean similar) {
        this.similar = similar;
    }

    public boolean isSamekind() {
        return samekind;
    }

    public void setSamekind(boolean samekind) {
        this.samekind = samekind;
    }

    public List<EsFilterField> getEsFilterFields() {
        return esFilterFields;
    }

    public void setEsFilterFields(List<EsFilterField> esFilterFields) {
        this.esFilterFields = esFilterFields;
    }

    public String getSort() {
        return sort;
    }

    public void setSort(String sort) {
        this.sort = sort;
    }
}
