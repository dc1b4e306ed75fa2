package com.welneria.common.selection.model;

/**
 * A step of a selection UI whose state is one enum constant.
 */
public interface Step {

    Enum getSelectedEnum();

    void setSelectedEnum(Enum value);
}
