package com.veltevex.cloudprint.utils.crop;

/**
 * One image of an IImageList. The list only hands its entries around, so the type has no members.
 */
public interface IImage {
}
