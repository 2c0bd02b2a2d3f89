/*
 * Carries one batch export record, identified by a record id string and a numeric id, together
 * with the download URLs of the files generated for it.
 */
package kd.swc.hsas.common.dto;

import java.io.Serializable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 一条批量导出记录（hsas_bankofferrrec）的文件下载地址
 */
public class BankOfferBatchExportDTO implements Serializable {
    private static final long serialVersionUID = 1L;

    private String recordId;
    private Long id;
    /**
     * Copy-on-write, so adds from concurrent threads need no extra locking and readers iterate a
     * stable snapshot; it starts empty and getUrls returns this live list itself.
     */
    private List<String> urls = new CopyOnWriteArrayList<>();

    public BankOfferBatchExportDTO(String recordId, Long id) {
        this.recordId = recordId;
        this.id = id;
    }

    public String getRecordId() {
        return recordId;
    }

    public Long getId() {
        return id;
    }

    public List<String> getUrls() {
        return urls;
    }

    public void addUrl(String url) {
        urls.add(url);
    }
}
