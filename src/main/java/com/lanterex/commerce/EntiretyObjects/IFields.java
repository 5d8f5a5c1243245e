/*
 * Field lookup by name over two lists, the system fields and the table names described below.
 */
package com.lanterex.commerce.EntiretyObjects;

import java.util.List;

public interface IFields {
    IField DBFieldByName(String fieldName);
    void Add(IField field);
    IField FindField(String fieldName);

    public List<IField> FList();

    public List<IField> TList();

    //FList() = sistemin field'leri
    //TList() = tablo adları
}
