package com.elsano.onmerise.hsdifjoasudfsdf.data.model;

import java.util.Objects;

/**
 * Holds five strings that are set only in the constructor. No setter is shown, and the fifth value
 * has no getter.
 */
public final class Quintet {
    private String first;
    private String second;
    private String third;
    private String fourth;
    private String fifth;

    public Quintet(String first, String second, String third, String fourth, String fifth) {
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
        this.fifth = fifth;
    }

    public final String getFirst() {
        return this.first;
    }

    public final String getSecond() {
        return this.second;
    }

    public final String getThird() {
        return this.third;
    }

    public final String getFourth() {
        return this.fourth;
    }

    @Override
    public boolean equals(Object obj) {
        if (this != obj) {
            if (obj instanceof Quintet) {
                Quintet quintet = (Quintet) obj;
                // Objects.equals treats two nulls as equal, so two instances with the same null
                // fields compare equal.
                if (Objects.equals(this.first, quintet.first) && Objects.equals(this.second, quintet.second) && Objects.equals(this.third, quintet.third) && Objects.equals(this.fourth, quintet.fourth) && Objects.equals(this.fifth, quintet.fifth)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Computes (((h1 * 31 + h2) * 31 + h3) * 31 + h4) * 31 + h5, with 0 for a null field. It
        // uses the same fields as equals, so equal instances hash alike.
        String str = this.first;
        int i = 0;
        int hashCode = (str != null ? str.hashCode() : 0) * 31;
        String str2 = this.second;
        int hashCode2 = (hashCode + (str2 != null ? str2.hashCode() : 0)) * 31;
        String str3 = this.third;
        int hashCode3 = (hashCode2 + (str3 != null ? str3.hashCode() : 0)) * 31;
        String str4 = this.fourth;
        int hashCode4 = (hashCode3 + (str4 != null ? str4.hashCode() : 0)) * 31;
        String str5 = this.fifth;
        if (str5 != null) {
            i = str5.hashCode();
        }
        return hashCode4 + i;
    }

    @Override
    public String toString() {
        // The labels are not the field names.
        return "iosudfasfsf(sadofsdf=" + this.first + ", sdufiasf=" + this.second + ", osdaiuf=" + this.third + ", osduff=" + this.fourth + ", sdfi9daf=" + this.fifth + ")";
    }
}
