package com.dravato.face.base.adapter;

/**
 * Adapters check only First and Center; Left and Right fall to the default branch.
 */
public enum PhotoPosition {
    Left,       //左
    Center,     //中
    Right,      //右
    First       //拍照那个item
}
