/*
 * Serializable response shape carrying a status code, a message and a success flag around one Data
 * payload. Data describes a file by number, link address, suffix and type, plus a list of
 * attachments. Each attachment is an ImageData with the same file number, link and suffix. All
 * members are plain fields with matching getters and setters, and nothing is checked or converted.
 */
package com.welnorix.freight.entity;

import java.io.Serializable;
import java.util.List;

public class AdvertResponse implements Serializable {

    private int code;
    private String msg;
    private boolean success;
    private Data data;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }

    /**
     * Data is an inner class, not a static one, so creating one with new needs an enclosing
     * AdvertResponse. Java serialization of a Data also writes that enclosing object.
     */
    public class Data implements Serializable {
        private String fileNo;
        private String linkAddress;
        private String fileSuffix;
        private String type;
        private List<ImageData> attachQueryList;

        public String getFileSuffix() {
            return fileSuffix;
        }

        public void setFileSuffix(String fileSuffix) {
            this.fileSuffix = fileSuffix;
        }

        /**
         * Returns the stored list itself, which is null until it is set, so changes that callers
         * make to it show up here.
         */
        public List<ImageData> getAttachQueryList() {
            return attachQueryList;
        }

        public void setAttachQueryList(List<ImageData> attachQueryList) {
            this.attachQueryList = attachQueryList;
        }

        public String getFileNo() {
            return fileNo;
        }

        public void setFileNo(String fileNo) {
            this.fileNo = fileNo;
        }

        public String getLinkAddress() {
            return linkAddress;
        }

        public void setLinkAddress(String linkAddress) {
            this.linkAddress = linkAddress;
        }


        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        /**
         * Also an inner class, so each ImageData is tied to an enclosing Data instance.
         */
        public class ImageData implements Serializable {
            private String fileNo;
            private String linkAddress;
            private String fileSuffix;

            public String getFileNo() {
                return fileNo;
            }

            public void setFileNo(String fileNo) {
                this.fileNo = fileNo;
            }

            public String getLinkAddress() {
                return linkAddress;
            }

            public void setLinkAddress(String linkAddress) {
                this.linkAddress = linkAddress;
            }

            public String getFileSuffix() {
                return fileSuffix;
            }

            public void setFileSuffix(String fileSuffix) {
                this.fileSuffix = fileSuffix;
            }
        }
    }
}
